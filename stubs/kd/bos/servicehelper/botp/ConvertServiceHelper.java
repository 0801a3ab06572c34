/*
 * Stand-in for the host platform's ConvertServiceHelper: conversions run by host.Conversions.
 */
package kd.bos.servicehelper.botp;

import host.Conversions;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return Conversions.convert(args, null, OperateOption.create());
    }
}

/*
 * Replacement for the sibling application's OrderOpUtils: the text of a failed operation.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class OrderOpUtils {
    private OrderOpUtils() {
    }

    /** The result's message followed by each of its bill messages. */
    public static String getErrDetail(OperationResult result) {
        StringBuilder detail = new StringBuilder(result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            detail.append(info.getMessage());
        }
        return detail.toString();
    }
}

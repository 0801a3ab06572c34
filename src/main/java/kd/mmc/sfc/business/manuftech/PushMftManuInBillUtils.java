/*
 * Production inbound bills (im_mdc_mftmanuinbill) made from shop-floor bills: the push arguments
 * for a source bill type, and the saving of the bills a push built.
 */
package kd.mmc.sfc.business.manuftech;

import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PushMftManuInBillUtils {
    private static final String MFT_MANU_IN_BILL = "im_mdc_mftmanuinbill";

    /** Push arguments from the given source bill type to the production inbound bill. */
    public static PushArgs buildPushArgs(String sourceEntity) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(MFT_MANU_IN_BILL);
        return pushArgs;
    }

    /** Saves the inbound bills that the push built; a failed save stops with its messages. */
    public static void saveMftManuInBill(ConvertOperationResult pushResult) {
        List<DynamicObject> bills = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType(MFT_MANU_IN_BILL));
        OperationResult result = OperationServiceHelper.executeOperate("save", MFT_MANU_IN_BILL, bills.toArray(new DynamicObject[0]),
                OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(OrderOpUtils.getErrDetail(result));
        }
    }
}

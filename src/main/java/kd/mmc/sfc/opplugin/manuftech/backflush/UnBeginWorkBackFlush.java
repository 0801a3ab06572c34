/*
 * Reverses backflush for selected process rows of a production report. The operation option
 * "operateOption" holds a JSON array of report process-row ids, and these are matched against
 * "billentry.srcbillentryid" on "im_mdc_mftproorder" bills. Each matching bill is unaudited and
 * then deleted through separate operations. The first failure throws a KDBizException naming the
 * report bill number and row sequence, which stops the surrounding operation. onPreparePropertys
 * adds the row seq and id so that delBackFlush can locate the report row that each bill came from.
 */
package kd.mmc.sfc.opplugin.manuftech.backflush;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @Description  对生产报工单所选工序分录生成的倒冲领料单执行反审核并删除（反倒冲）
 */
public class UnBeginWorkBackFlush extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(UnBeginWorkBackFlush.class);
    public UnBeginWorkBackFlush() {}

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bookdate");
        fieldKeys.add("oprentryentity.seq");
        fieldKeys.add("oprentryentity.id");
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String entityName = this.billEntityType.getName();
        String unBackFlushEntryPks = this.getOption().getVariableValue("operateOption", "");
        // Empty text, which is also the default when the option is absent, is rejected here.
        // Whitespace-only text passes this check but fails isNotBlank below, so the transaction
        // then continues without doing anything.
        if ("".equals(unBackFlushEntryPks)) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的“工序”数据。", "UnBeginWorkBackFlush_4", "mmc-sfc-opplugin", new Object[0]));
        }

        if (StringUtils.isNotBlank(unBackFlushEntryPks)) {
            logger.info(String.format("UnBeginWorkBackFlush：beginOperationTransaction->start:[unBackFlushEntryPks:%s]", unBackFlushEntryPks));
            // For example, "[101,102]" becomes the ids 101 and 102.
            List<Long> mftOrderRptEntryPkValues = JSONArray.parseArray(unBackFlushEntryPks, Long.class);
            QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", mftOrderRptEntryPkValues);
            // A bill is found when any of its rows points at one of the selected report rows.
            DynamicObject[] mftProOrders = BusinessDataServiceHelper.load("im_mdc_mftproorder", "id,billno,billentry.srcbillid,billentry.srcbillentryid", new QFilter[]{qfilter});
            if (null == mftProOrders || mftProOrders.length <= 0) {
                throw new KDBizException(ResManager.loadKDString("当前所选数据行都未倒冲，不支持反倒冲。", "UnBeginWorkBackFlush_0", "mmc-sfc-opplugin", new Object[0]));
            }
            this.delBackFlush(entityName, mftProOrders, e.getDataEntities());
        }
    }

    private void delBackFlush(String entityName, DynamicObject[] mftProOrders, DynamicObject[] dataEntities) {

        for (DynamicObject mftProOrder : mftProOrders) {
            // If no loaded report row matches, seq stays 0 and billNo stays empty, and an error
            // message would show those values.
            int seq = 0;
            String billNo = "";
            DynamicObjectCollection mftProOrderEntrys = mftProOrder.getDynamicObjectCollection("billentry");
            // Only the first row of each backflush bill decides which report row it belongs to. A
            // bill with an empty billentry would make get(0) throw.
            DynamicObject mftProOrderEntry = mftProOrderEntrys.get(0);
            Long mftOrderRptEntryIdInProOrder = mftProOrderEntry.getLong("srcbillentryid");

            for (DynamicObject mftReptBill : dataEntities) {
                DynamicObjectCollection oprentryentity = mftReptBill.getDynamicObjectCollection("oprentryentity");
                for (DynamicObject oprentry : oprentryentity) {
                    // Both ids are compared as decimal text, so equal numbers match. Comparing the
                    // boxed Long objects with == would compare references instead.
                    Long oprEntryId = Long.parseLong(oprentry.getPkValue().toString());
                    if (oprEntryId.toString().equals(mftOrderRptEntryIdInProOrder.toString())) {
                        seq = oprentry.getInt("seq");
                        billNo =  mftReptBill.getString("billno");
                        // The break leaves only the row loop; the remaining report bills are still
                        // scanned, and a later match would overwrite seq and billNo.
                        break;
                    }
                }
            }

            // Bills are reversed one at a time in array order, and the first non-empty error stops
            // the loop by throwing.
            String errInfo = this.unBackFlush(mftProOrder.getLong("id"), mftProOrder.getString("billno"));
            if (!"".equals(errInfo)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s的第%2$d行分录反倒冲失败，失败原因：%3$s", "UnBeginWorkBackFlush_1", "mmc-sfc-opplugin", new Object[0]), billNo, seq, errInfo));
            }
        }
    }

    /**
     * Returns empty text on success, otherwise a message. The delete runs only after the unaudit
     * has succeeded.
     */
    private String unBackFlush(Long id, String billno) {
        String result = "";
        List<Long> mftProOrderPKList = new ArrayList<>();
        mftProOrderPKList.add(id);
        OperateOption auditOption = OperateOption.create();
        auditOption.setVariableValue("ignorewarn", String.valueOf(true));
        auditOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        auditOption.setVariableValue("strictvalidation", String.valueOf(true));
        logger.info(String.format("MftorderRptUnBackFlushOp：unBackFlush->unAudit->start:[mftProOrderPKList:%s;billno:%s]" , id, billno));
        OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "im_mdc_mftproorder", mftProOrderPKList.toArray(), auditOption);
        if (!unAuditResult.isSuccess()) {
            result = String.format(ResManager.loadKDString("反审核倒冲领料单“编号：%1$s”失败，失败原因：%2$s", "UnBeginWorkBackFlush_2", "mmc-sfc-opplugin", new Object[0]), billno, this.getErrDetail(unAuditResult));
        } else {
            logger.info(String.format("MftorderRptUnBackFlushOp：unBackFlush->delete->start:[mftProOrderPKList:%s]" , id));
            OperationResult delResult = OperationServiceHelper.executeOperate("delete", "im_mdc_mftproorder", mftProOrderPKList.toArray(), OperateOption.create());
            // With a single id, an empty success list is the only failure case. The delete's own
            // error details are not added to the message.
            if (delResult.getSuccessPkIds().size() < mftProOrderPKList.size()) {
                result = String.format(ResManager.loadKDString("删除倒冲领料单（编号：%1$s）失败。", "UnBeginWorkBackFlush_3", "mmc-sfc-opplugin", new Object[0]), billno);
            }
        }
        return result;
    }

    /**
     * Joins the overall message and then each error or validation message with no separator; for
     * example "A" followed by "B" and "C" gives "ABC".
     */
    private String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }

        return errDetail.toString();
    }

}

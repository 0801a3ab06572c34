/*
 * Reverses backflush for process transfer bills inside the operation transaction. It reads a JSON
 * list of transfer-out entry ids from the operation option and loads the im_mdc_mftproorder
 * documents whose entries were generated from those ids. It unaudits and deletes each of those
 * documents, then calls the scmc im MdcCheckMftorderService batchBackFlushClose service once with
 * a map of transfer-out entry id to work order entry id and the flag "D". Any failure throws
 * KDBizException, which stops the operation.
 */
package kd.mmc.sfc.opplugin.protransfer;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang.StringUtils;

public class ProtransferBillUnBackFlushOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(ProtransferBillUnBackFlushOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded so delBackFlush can read them from each transfer-out entry: the
        // work order entry id goes into the service map, and the bill number and row number go
        // into failure messages.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("outentryentity.manufactureentryid");
        e.getFieldKeys().add("outentryentity.manufactureentryid.id");
        e.getFieldKeys().add("outentryentity.seq");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String entityName = this.billEntityType.getName();

        // When this option variable is absent or blank, nothing below runs, so the operation goes
        // on without touching any pick documents.
        String unBackFlushEntryPks = getOption().getVariableValue("unBackFlushEntryPks");

        if (StringUtils.isNotBlank(unBackFlushEntryPks)) {
            // 待反倒冲的工序转移单分录Id
            List<Long> entryPkValues = JSONArray.parseArray(unBackFlushEntryPks, Long.class);

            // Matches on the source entry id of the pick document entries, so a pick document is
            // found only if one of its entries came from one of the given transfer-out entries.
            QFilter[] qfilter = {new QFilter("billentry.srcbillentryid", "in", entryPkValues)};
            String selects = "id,billno,billentry.srcbillid,billentry.srcbillentryid";

            DynamicObject[] mftProOrders = BusinessDataServiceHelper.load("im_mdc_mftproorder", selects, qfilter);

            // If none of the selected rows has a pick document, the operation is refused with a
            // message that none of them has been backflushed.
            if (null == mftProOrders || mftProOrders.length <= 0) {
                throw new KDBizException(ResManager.loadKDString("当前所选数据行都未倒冲，不支持反倒冲。",
                        "ProtransferBillUnBackFlushOp_0", "mmc-sfc-opplugin",
                        new Object[0]));
            }
            delBackFlush(entityName, mftProOrders, e.getDataEntities());
        }
    }

    private void delBackFlush(String entityName, DynamicObject[] mftProOrders, DynamicObject[] protransferBills) {
        // 调用生成倒冲关闭方法的参数
        Map<Object, Object> bfParam = new HashMap<Object, Object>(16);
        for (DynamicObject mftProOrder : mftProOrders) {
            // These defaults remain when no transfer-out entry matches. The map then gets 0 as the
            // work order entry id, and the failure message shows an empty bill number and row 0.
            long mftOrderEntryId = 0L;
            int seq = 0;
            String billNo = "";
            long proOutEntryIdInProOrder = 0L;
            DynamicObjectCollection mftProOrderEntrys = mftProOrder.getDynamicObjectCollection("billentry");
            if (null != mftProOrderEntrys && mftProOrderEntrys.size() > 0) {
                // 工序转移单分录Id
                DynamicObject mftProOrderEntry = mftProOrderEntrys.get(0);
                proOutEntryIdInProOrder = mftProOrderEntry.getLong("srcbillentryid");
                // 用领料单分录的来源分录关联工序转移单的转出分录，取工单分录id、行号和单据编号
                for (DynamicObject protransferBill : protransferBills) {
                    DynamicObjectCollection outEntryColl = protransferBill.getDynamicObjectCollection("outentryentity");
                    for (DynamicObject outEntry : outEntryColl) {
                        // The primary key is compared as a long, so it must be numeric or
                        // parseLong throws NumberFormatException.
                        long outEntryId = Long.parseLong(outEntry.getPkValue().toString());

                        if (Long.valueOf(outEntryId).equals(proOutEntryIdInProOrder)) {
                            mftOrderEntryId = outEntry.getLong("manufactureentryid.id");
                            seq = outEntry.getInt("seq");
                            billNo = protransferBill.getString("billno");
                            // The break leaves only the loop over entries; the loop over bills
                            // keeps running.
                            break;
                        }
                    }
                }
            }

            // Pick documents are unaudited and deleted one at a time. The first non-empty error
            // message throws, and documents earlier in the array have already been through
            // unBackFlush by then.
            String errInfo = unBackFlush(mftProOrder.getLong("id"), mftProOrder.getString("billno"));
            if (!"".equals(errInfo)) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("%1$s的第%2$d行分录反倒冲失败，失败原因：%3$s",
                                        "ProtransferBillUnBackFlushOp_1", "mmc-sfc-opplugin",
                                        new Object[0]),
                                billNo, seq, errInfo));
            }

            // The map is keyed by transfer-out entry id. If two pick documents came from the same
            // entry, the later one overwrites the earlier, leaving one map entry. Example:
            // transfer-out entry 1001 on work order entry 2002 gives {1001=2002}.
            bfParam.put(proOutEntryIdInProOrder, mftOrderEntryId);
        }

        // The check before delBackFlush ensures at least one pick document reaches this point, so
        // the service is called once for the whole batch.
        if (bfParam.size() > 0) {
            try {
                DispatchServiceHelper.invokeBizService("scmc", "im", "MdcCheckMftorderService", "batchBackFlushClose",
                        new Object[] {bfParam, "D"});
            } catch (Exception ex) {
                // Any exception from the service is wrapped. Its message is used, or its toString
                // when the message is null, and the original exception is kept as the cause.
                throw new KDBizException(new ErrorCode("ProtransferBillUnBackFlushOp",
                        String.format(ResManager.loadKDString("调用库存生成倒冲关闭方法接口（scmc.im.MdcCheckMftorderService->"
                                        + "batchBackFlushClose）失败：%1$s",
                                "ProtransferBillUnBackFlushOp_2", "mmc-sfc-opplugin",
                                new Object[0]),
                                ex.getMessage() != null ? ex.getMessage() : ex.toString())), ex);
            }
        }
    }

    /**
     * 领料单反倒冲处理方法
     */
    private String unBackFlush(Long id, String billno) {
        // Returns an empty string on success; a non-empty string names the pick document and the
        // step that failed.
        String result = "";
        // 反审核领料单
        List<Long> mftProOrderPKList = new ArrayList<>();
        mftProOrderPKList.add(id);
        // These flags make the unaudit ignore warnings and interactive prompts, so it runs without
        // a user answering anything.
        OperateOption auditOption = OperateOption.create();
        auditOption.setVariableValue("ignorewarn", String.valueOf(true));
        auditOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        auditOption.setVariableValue("strictvalidation", String.valueOf(true));
        OperationResult unAuditResult =
                OperationServiceHelper.executeOperate("unaudit", "im_mdc_mftproorder", mftProOrderPKList.toArray(),
                        auditOption);
        // The delete is attempted only after the unaudit succeeds.
        if (!unAuditResult.isSuccess()) {
            result = String.format(ResManager.loadKDString("反审核倒冲领料单“编号：%1$s”失败，失败原因：%2$s",
                    "ProtransferBillUnBackFlushOp_3", "mmc-sfc-opplugin", new Object[0]), billno,
                    OrderOpUtils.getErrDetail(unAuditResult));
        } else {
            // 删除领料单
            OperationResult delResult =
                    OperationServiceHelper.executeOperate("delete", "im_mdc_mftproorder", mftProOrderPKList.toArray(),
                            OperateOption.create());
            // Success is judged by count: one id is sent, so fewer than one successful id means
            // the delete failed.
            if (delResult.getSuccessPkIds().size() < mftProOrderPKList.size()) {
                result = String.format(
                        ResManager.loadKDString("删除倒冲领料单（编号：%1$s）失败。",
                                "ProtransferBillUnBackFlushOp_4", "mmc-sfc-opplugin",
                                new Object[0]),
                        billno);
            }
        }
        return result;
    }


}

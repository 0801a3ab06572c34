/*
 * Audit validator that requires all work orders named on one process transfer bill's transfer-out
 * entries to share the same "stop audit on backflush failure" setting in their production
 * transaction type. It gathers order numbers from every bill, queries pom_mftorder once for each
 * order's transaction type, and loads those mpdm_transactproduct objects from cache. From these it
 * builds a map from order number to transaction type. It then compares the backflusherr flag per
 * bill.
 */
package kd.mmc.sfc.opplugin.protransfer.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序转移单自动倒冲审核校验器
 */
public class ProtransferBillAutoBackFlushAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Order numbers from every bill are gathered first so that the lookup is one batch query.
        Set<String> mftBillNos = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject billDyObj = dataEntity.getDataEntity();
            DynamicObjectCollection outEntryColl = billDyObj.getDynamicObjectCollection("outentryentity");
            for (DynamicObject outEntry : outEntryColl) {
                mftBillNos.add(outEntry.getString("manufacturenun"));
            }
        }

        // 查询生产事务类型的倒冲失败终止审核参数
        String algoKey = "queryPOM_mftorder";
        String selects = "billno,transactiontype.id";
        QFilter[] qf = {new QFilter("billno", "in", mftBillNos)};
        Map<String, DynamicObject> mftOrderNo_transObjMap = new HashMap<>(16);
        Map<Long, Set<String>> traTypeId_billnoMap = new HashMap<>(16);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "pom_mftorder", selects, qf, null);) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long traTypeId = next.getLong("transactiontype.id");
                String billno = next.getString("billno");
                // Order numbers are grouped by transaction type id so each type is loaded once and
                // then fanned back out to its orders.
                traTypeId_billnoMap.computeIfAbsent(traTypeId, k -> new HashSet<>(16)).add(billno);
            }
        }

        // The cache load is skipped when the query returned no orders.
        if (!traTypeId_billnoMap.isEmpty()) {
            Map<Object, DynamicObject> transObjMap = BusinessDataServiceHelper.loadFromCache(
                    traTypeId_billnoMap.keySet().toArray(), "mpdm_transactproduct");
            for (Map.Entry<Object, DynamicObject> entry: transObjMap.entrySet()) {
                Object key = entry.getKey();
                DynamicObject transObj = entry.getValue();
                // Cache keys are turned into Long through their text, to match the Long keys of
                // the grouping map. The empty default covers a key with no order numbers.
                for (String mftBillNo : traTypeId_billnoMap.getOrDefault(Long.valueOf(key.toString()),
                        new HashSet<>())) {
                    mftOrderNo_transObjMap.put(mftBillNo, transObj);
                }
            }
        }

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject billDyObj = dataEntity.getDataEntity();
            DynamicObjectCollection outEntryColl = billDyObj.getDynamicObjectCollection("outentryentity");
            // Reset for each bill, and stays null until the first entry whose order has a known
            // transaction type. Entries without one are ignored.
            Boolean backflusherr = null;
            for (DynamicObject outEntry : outEntryColl) {
                String billNo = outEntry.getString("manufacturenun");
                DynamicObject transObj = mftOrderNo_transObjMap.get(billNo);
                if (transObj != null) {
                    // Each entry is compared with the first value seen. Flags true, true, false
                    // add one error at the third entry. A bill gets one message per mismatching
                    // entry, and the reference value never changes after it is set.
                    if (backflusherr != null && backflusherr.booleanValue() != transObj.getBoolean("backflusherr")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("分录中工单的生产事务类型，“倒冲失败终止审核”参数设置不一致。",
                                "ProtransferBillAutoBackFlushAuditValidator_0", "mmc-sfc-opplugin", new Object[0]));
                    } else {
                        backflusherr = transObj.getBoolean("backflusherr");
                    }
                }
            }
        }
    }
}

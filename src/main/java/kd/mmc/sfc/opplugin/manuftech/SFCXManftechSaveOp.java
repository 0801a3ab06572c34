/*
 * After a save or submit, collects the source-bill ids referenced by each bill's "proentryentity"
 * rows. It then loads those "sfc_manftech" records, sets their "changestatus" to "B" and updates
 * them. Once the operation transaction has finished, it passes the same bills to
 * SFCXManfteLogHelper.recordLog. Both steps are skipped for any other operation key, and whenever
 * the operation option carries isFromAudit or isFromChangeService as true.
 */
package kd.mmc.sfc.opplugin.manuftech;

import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.business.manuftech.SFCXManfteLogHelper;

/**
 * @Description 保存/提交工艺路线时，将分录中引用的来源工艺路线的变更状态置为"B"，并记录日志
 */
public class SFCXManftechSaveOp extends AbstractOperationServicePlugIn {
    public SFCXManftechSaveOp() {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // isFromAudit must equal exactly the text "true", while isFromChangeService goes through
        // Boolean.parseBoolean, which ignores case. Either flag being true skips the status
        // update.
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        boolean isFromChangeService = Boolean.parseBoolean(this.getOption().getVariableValue("isFromChangeService", "false"));
        if ("true".equals(isFromAudit) || isFromChangeService) {
            return;
        }
        if (("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) && !CommonUtils.isNull(e.getDataEntities())) {
            DynamicObject[] bills = e.getDataEntities();
            Set<Long> srcBillIds = new HashSet<>(16);
            DynamicObjectCollection entryColl;
            Long srcBillID;
            Object promanftechObj;
            for (DynamicObject bill : bills) {
                entryColl = bill.getDynamicObjectCollection("proentryentity");
                for (DynamicObject proEntry : entryColl) {
                    // Reset for every row, so a row whose promanftechid is null or of any other
                    // type adds nothing to the set.
                    srcBillID = 0L;
                    promanftechObj = proEntry.get("promanftechid");
                    // The reference can arrive as a bare Long id or as a DynamicObject. Both forms
                    // yield the same id.
                    if (promanftechObj instanceof Long) {
                        srcBillID = (Long) promanftechObj;
                    }
                    if (promanftechObj instanceof DynamicObject) {
                        srcBillID = ((DynamicObject) promanftechObj).getLong("id");
                    }
                    // Zero means no reference. The set also drops duplicates, so ten rows pointing
                    // at the same source bill lead to one load and one update of that bill.
                    if (srcBillID != 0){
                        srcBillIds.add(srcBillID);
                    }
                }
            }
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", srcBillIds)};
            // Only the changestatus property is loaded, which is the single field changed and
            // written back below.
            DynamicObject[] srcBills = BusinessDataServiceHelper.load("sfc_manftech","changestatus",qFilters);
            if (srcBills != null){
                for (DynamicObject srcBill:srcBills){
                    if (srcBill != null){
                        srcBill.set("changestatus","B");
                    }
                }
                SaveServiceHelper.update(srcBills);
            }
        }

    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Same skip rule and operation-key check as the status update, so the log is recorded
        // under exactly the conditions in which the status update ran.
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        boolean isFromChangeService = Boolean.parseBoolean(this.getOption().getVariableValue("isFromChangeService", "false"));
        if ("true".equals(isFromAudit) || isFromChangeService) {
            return;
        }
        if (("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) && !CommonUtils.isNull(e.getDataEntities())) {
            DynamicObject[] bills = e.getDataEntities();
            SFCXManfteLogHelper.recordLog(bills);
        }
    }
}

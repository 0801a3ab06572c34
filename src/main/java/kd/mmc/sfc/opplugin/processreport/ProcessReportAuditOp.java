/*
 * Loads the booking date and the manufacturing order fields for audit. endOperationTransaction
 * only delegates to the base class and adds no work of its own.
 */
package kd.mmc.sfc.opplugin.processreport;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 工序汇报单-审核操作插件
 *
 */
public class ProcessReportAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base class fields are kept, and these keys are added on top of them.
        super.onPreparePropertys(e);
        // 记账日期
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("manufactureid");
        e.getFieldKeys().add("manufactureentryid");
        e.getFieldKeys().add("matertype");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}

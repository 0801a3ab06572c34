/*
 * Operation plugin that only adds the transfer-out profit center field to the loaded properties;
 * its transaction hook just calls the base implementation.
 */
package kd.mmc.sfc.opplugin.protransfer;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class ProtransferBillUnSubmitAndUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 转出明细利润中心
        e.getFieldKeys().add("outentryentity.cprofitcenter");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }
}

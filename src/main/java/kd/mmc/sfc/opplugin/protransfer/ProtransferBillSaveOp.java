/*
 * Save plugin for process transfer bills. It requests the organisation, bill number and out and in
 * entry fields, including the cost and profit centre fields, so the saved entities carry them. It
 * also attaches ProtransferBillSaveValidator to every operation this plugin is bound to.
 */
package kd.mmc.sfc.opplugin.protransfer;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.sfc.opplugin.protransfer.validator.ProtransferBillSaveValidator;

public class ProtransferBillSaveOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldkeys = e.getFieldKeys();
        fieldkeys.add("org");
        fieldkeys.add("outentryentity");
        fieldkeys.add("outentryentity.outprocessplan");
        fieldkeys.add("outentryentity.outprocess");
        fieldkeys.add("outentryentity.outprocessid");
        fieldkeys.add("outentryentity.biztype");
        fieldkeys.add("outentryentity.transfertype");
        fieldkeys.add("outentryentity.inspectiontype");
        fieldkeys.add("outentryentity.qualityorg");
        fieldkeys.add("outentryentity.ocostcenter");
        //财务相关字段
        fieldkeys.add("inentryentity.icostcenter");
        fieldkeys.add("outentryentity.profitcenter");
        fieldkeys.add("outentryentity.cprofitcenter");
        fieldkeys.add("outentryentity.manufactureentryid");
        fieldkeys.add("billno");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new ProtransferBillSaveValidator());
    }
}

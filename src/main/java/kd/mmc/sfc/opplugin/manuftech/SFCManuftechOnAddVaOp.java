/*
 * Registers SFCManuftechValidator and ManuftechUnBeginVerifyCostValidator for every operation this
 * plugin is bound to, so both checks run whenever the operation gathers its validators.
 */
package kd.mmc.sfc.opplugin.manuftech;

import kd.bd.mpdm.opplugin.manutemplet.ManuftechUnBeginVerifyCostValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mmc.sfc.opplugin.manuftech.validator.SFCManuftechValidator;

public class SFCManuftechOnAddVaOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 配置自定义校验器
        e.addValidator(new SFCManuftechValidator());
        e.addValidator(new ManuftechUnBeginVerifyCostValidator());
    }
}

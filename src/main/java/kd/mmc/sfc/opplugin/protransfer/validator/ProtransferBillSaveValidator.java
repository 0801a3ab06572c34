/*
 * Save validator for process transfer bills: every transfer-out entry names the process route
 * bill and the operation row it transfers from, has a sequence or reverse business type, and a
 * transfer out of an outsourced operation names its quality organization.
 */
package kd.mmc.sfc.opplugin.protransfer.validator;

import kd.bd.mpdm.common.consts.ProtransferBillConsts;
import kd.bd.mpdm.common.enums.ProtransferBiztypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProtransferBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Errors are added with addErrorMessage rather than thrown, so every row of every bill is
        // checked and each bad row is reported.
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            // seq restarts at 1 for each bill and counts every out entry, valid or not, so the
            // message names the row's place in the entry.
            int seq = 0;
            for (DynamicObject outEntry : extendedDataEntity.getDataEntity().getDynamicObjectCollection("outentryentity")) {
                seq++;
                String biztype = outEntry.getString("biztype");
                // The checks form an else-if chain, so a row reports only its first failing check.
                // A row missing its plan is not also checked for its business type or quality
                // organization.
                if (outEntry.getDynamicObject("outprocessplan") == null || outEntry.getDynamicObject("outprocessid") == null) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("转出明细第%1$s行：工序计划和转出工序不能为空。",
                            "ProtransferBillSaveValidator_0", "mmc-sfc-opplugin", new Object[0]), seq));
                } else if (!ProtransferBiztypeEnum.SEQUENCE.getValue().equals(biztype)
                        && !ProtransferBiztypeEnum.REVERSESEQUENCE.getValue().equals(biztype)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("转出明细第%1$s行：业务类型须为顺序转移或逆序转移。",
                            "ProtransferBillSaveValidator_1", "mmc-sfc-opplugin", new Object[0]), seq));
                } else if (ProtransferBillConsts.OUT_TRANSFERTYPE.contains(outEntry.getString("transfertype"))
                        && outEntry.getDynamicObject("qualityorg") == null) {
                    // Only rows whose transfer type is in OUT_TRANSFERTYPE reach this check. Rows
                    // with other transfer types may leave the quality organization empty.
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("转出明细第%1$s行：委外工序转出须填写质量组织。",
                            "ProtransferBillSaveValidator_2", "mmc-sfc-opplugin", new Object[0]), seq));
                }
            }
        }
    }
}

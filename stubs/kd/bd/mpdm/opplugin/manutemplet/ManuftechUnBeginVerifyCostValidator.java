/*
 * Replacement for the sibling application's ManuftechUnBeginVerifyCostValidator: every valid
 * operation of a process plan that has not begun (status before E) must name the cost center
 * (ecostcenter) its costs go to; each one that does not is an error on its bill.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ManuftechUnBeginVerifyCostValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("oprentryentity")) {
                String status = row.getString("oprstatus");
                boolean begun = status != null && status.compareTo("E") >= 0;
                if (!begun && !row.getBoolean("oprinvalid") && row.getDynamicObject("ecostcenter") == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("工序未开工，“成本中心”不能为空（工序序列：%1$s；工序号：%2$s）。",
                            "ManuftechUnBeginVerifyCostValidator_0", "mpdm-opplugin", new Object[0]), row.getString("oprparent"), row.getString("oprno")));
                }
            }
        }
    }
}

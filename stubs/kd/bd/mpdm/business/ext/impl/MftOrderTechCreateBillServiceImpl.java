/*
 * Replacement for the sibling application's MftOrderTechCreateBillServiceImpl: the standard
 * behaviour of the extension point, every check on.
 */
package kd.bd.mpdm.business.ext.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.ext.MftOrderTechCreateBillServiceExt;
import kd.bd.mpdm.common.enums.MftOrderTechnicsCreateBillEnum;

public class MftOrderTechCreateBillServiceImpl implements MftOrderTechCreateBillServiceExt {
    @Override
    public Map<String, Boolean> manuInBillVal() {
        Map<String, Boolean> checks = new HashMap<>();
        for (MftOrderTechnicsCreateBillEnum check : MftOrderTechnicsCreateBillEnum.values()) {
            checks.put(check.getName(), Boolean.TRUE);
        }
        return checks;
    }
}

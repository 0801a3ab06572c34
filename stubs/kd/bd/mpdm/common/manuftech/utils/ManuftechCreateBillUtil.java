/*
 * Replacement for the sibling application's ManuftechCreateBillUtil: the planned quantity of an
 * operation row of a new process plan, its plan's base quantity in the operation's unit
 * (OprUnitHelper), and no quantity moved through it yet.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bos.dataentity.entity.DynamicObject;

public final class ManuftechCreateBillUtil {
    private static final String[] TOTALS = {"oprtotalinqty", "oprtotalinbaseqty", "oprtotaloutqty", "oprtotaloutbaseqty", "oprtotalqualifiedqty",
        "oprtotalqualifiedbaseqty", "oprtotalreceiveqty", "oprtotalreceivebaseqty", "oprtotaljunkqty", "oprtotaljunkbaseqty"};

    private ManuftechCreateBillUtil() {
    }

    /** orderEntry is the production order entry the plan is for. */
    public static void recalculateEntryQty(DynamicObject oprRow, DynamicObject orderEntry) {
        DynamicObject plan = (DynamicObject) oprRow.getParent();
        oprRow.set("oprqty", OprUnitHelper.getOprQty(OprUnitHelper.getManftechMap(plan, oprRow), plan.getBigDecimal("baseqty")));
        for (String total : TOTALS) {
            oprRow.set(total, BigDecimal.ZERO);
        }
    }
}

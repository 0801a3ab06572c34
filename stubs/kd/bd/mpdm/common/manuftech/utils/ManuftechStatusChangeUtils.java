/*
 * Replacement for the sibling application's ManuftechStatusChangeUtils: whether an operation row
 * of a process route has finished. An operation's output is what it reported good (qualified plus
 * concession-received) or what was transferred out of it, whichever is more; with its junk
 * quantity added, it is finished once that reaches the row's floorqty.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class ManuftechStatusChangeUtils {
    private ManuftechStatusChangeUtils() {
    }

    /** The junk quantity of each listed operation row, by row id, as it is now. */
    public static Map<Long, BigDecimal> getJunkQtyBeforeEntry(Set<Long> oprEntryIds, DynamicObject[] manftechs) {
        Map<Long, BigDecimal> map = new HashMap<>();
        for (DynamicObject manftech : manftechs) {
            for (DynamicObject row : manftech.getDynamicObjectCollection("oprentryentity")) {
                if (oprEntryIds.contains(row.getLong("id"))) {
                    map.put(row.getLong("id"), row.getBigDecimal("oprtotaljunkqty"));
                }
            }
        }
        return map;
    }

    /** Whether the row is finished, counting junkQty (the row's own when null) as junk. */
    public static boolean checkComplete(DynamicObject oprEntry, BigDecimal junkQty) {
        BigDecimal good = oprEntry.getBigDecimal("oprtotalqualifiedqty").add(oprEntry.getBigDecimal("oprtotalreceiveqty"));
        BigDecimal done = good.max(oprEntry.getBigDecimal("oprtotaloutqty"))
                .add(junkQty == null ? oprEntry.getBigDecimal("oprtotaljunkqty") : junkQty);
        return done.compareTo(oprEntry.getBigDecimal("floorqty")) >= 0;
    }
}

/*
 * Replacement for the sibling application's OprUnitHelper: converts between an operation row's
 * own unit and the bill's base unit. A row states that headqty of the header unit make
 * operationqty of the operation unit; with either missing the units convert one to one. Results
 * take the precision of the target unit (its "precision" field) where it has one.
 */
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class OprUnitHelper {
    private OprUnitHelper() {
    }

    /** The conversion data of one operation row of a process route bill. */
    public static Map<String, Object> getManftechMap(DynamicObject manftech, DynamicObject oprEntry) {
        Map<String, Object> map = new HashMap<>();
        map.put("headqty", oprEntry.getBigDecimal("headqty"));
        map.put("operationqty", oprEntry.getBigDecimal("operationqty"));
        map.put("oprprecision", precision(oprEntry.getDynamicObject("oprunit")));
        map.put("baseprecision", precision(manftech.getDynamicObject("baseunit")));
        return map;
    }

    /** A base-unit quantity in the operation unit. */
    public static BigDecimal getOprQty(Map<String, Object> map, BigDecimal baseQty) {
        return convert(baseQty, (BigDecimal) map.get("operationqty"), (BigDecimal) map.get("headqty"), (Integer) map.get("oprprecision"));
    }

    /** An operation-unit quantity in the base unit. */
    public static BigDecimal getBaseQty(Map<String, Object> map, BigDecimal oprQty) {
        return convert(oprQty, (BigDecimal) map.get("headqty"), (BigDecimal) map.get("operationqty"), (Integer) map.get("baseprecision"));
    }

    private static BigDecimal convert(BigDecimal qty, BigDecimal times, BigDecimal per, Integer precision) {
        if (qty == null || times.signum() == 0 || per.signum() == 0) {
            return qty;
        }
        BigDecimal result = qty.multiply(times).divide(per, 10, RoundingMode.HALF_UP);
        return precision == null ? result.stripTrailingZeros() : result.setScale(precision, RoundingMode.HALF_UP);
    }

    private static Integer precision(DynamicObject unit) {
        return unit == null || unit.get("precision") == null ? null : unit.getInt("precision");
    }
}

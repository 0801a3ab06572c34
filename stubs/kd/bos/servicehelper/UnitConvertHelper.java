/*
 * Stand-in for the host platform's UnitConvertHelper: converts a quantity given in srcUnitId into
 * destUnitId (the unit to convert to comes first, as every caller passes them), between units of
 * measure (bd_measureunits). A unit's "coefficient" says how many of its group's base unit one of
 * it makes (1 where missing); the result takes the target unit's "precision" where it has one.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class UnitConvertHelper {
    public static BigDecimal calculateNewQty(BigDecimal qty, Long destUnitId, Long srcUnitId, Long materialId, StringBuilder message) {
        if (qty == null || srcUnitId == null || srcUnitId.equals(destUnitId)) {
            return qty;
        }
        DynamicObject dest = Store.read("bd_measureunits", destUnitId);
        BigDecimal result = qty.multiply(coefficient(Store.read("bd_measureunits", srcUnitId))).divide(coefficient(dest), 10, RoundingMode.HALF_UP);
        return dest != null && dest.get("precision") != null ? result.setScale(dest.getInt("precision"), RoundingMode.HALF_UP) : result.stripTrailingZeros();
    }

    private static BigDecimal coefficient(DynamicObject unit) {
        return unit == null || unit.get("coefficient") == null ? BigDecimal.ONE : unit.getBigDecimal("coefficient");
    }
}

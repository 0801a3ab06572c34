/*
 * Stand-in for the host platform's BaseDataServiceHelper: the basedata an organisation may use,
 * that created by it or by one of its superior organisations (bos_org "parent"), and unit
 * conversions.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /**
     * The conversion between two units of measure (bd_measureunits): numerator and denominator are
     * the units' coefficients (how many of their group's base unit one of them makes); none when
     * either unit is missing.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long destUnitId) {
        DynamicObject src = srcUnitId == null ? null : Store.read("bd_measureunits", srcUnitId);
        DynamicObject dest = destUnitId == null ? null : Store.read("bd_measureunits", destUnitId);
        if (src == null || dest == null) {
            return null;
        }
        DynamicObject conv = new DynamicObject(new DynamicObjectType("bd_measureunitconv"));
        conv.set("numerator", src.get("coefficient") == null ? java.math.BigDecimal.ONE : src.getBigDecimal("coefficient"));
        conv.set("denominator", dest.get("coefficient") == null ? java.math.BigDecimal.ONE : dest.getBigDecimal("coefficient"));
        return conv;
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        List<Object> orgIds = new ArrayList<>();
        DynamicObject org = Store.read("bos_org", orgId);
        orgIds.add(orgId);
        for (int depth = 0; org != null && org.getDynamicObject("parent") != null && depth < 20; depth++) {
            orgIds.add(org.getDynamicObject("parent").getPkValue());
            org = Store.read("bos_org", org.getDynamicObject("parent").getPkValue());
        }
        return new QFilter("createorg", "in", orgIds);
    }
}

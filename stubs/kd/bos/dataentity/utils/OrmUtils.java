/*
 * Stand-in for the host platform's OrmUtils: deep copies of records, their entries included and
 * the records they refer to shared.
 */
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {
    /** A copy of the record; with clearPrimaryKey its and its rows' ids are left out. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return copy(source, null, clearPrimaryKey);
    }

    private static DynamicObject copy(DynamicObject source, Object parent, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        copy.setParent(parent);
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            if (clearPrimaryKey && "id".equals(value.getKey())) {
                continue;
            }
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(value.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, copy, clearPrimaryKey));
                }
                continue;
            }
            copy.getValues().put(value.getKey(), v);
        }
        return copy;
    }
}

/*
 * Replacement for the sibling application's DynamicObjDataUtil: the id of a record, 0 for none.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public final class DynamicObjDataUtil {
    private DynamicObjDataUtil() {
    }

    public static Long getDynamicObjectPK(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }
}

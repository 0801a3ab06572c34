/*
 * Replacement for the sibling application's WorkcenterQueryHelper: work centers (records of
 * mpdm_workcentre) by id.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class WorkcenterQueryHelper {
    private WorkcenterQueryHelper() {
    }

    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> workCenterIds) {
        return BusinessDataServiceHelper.loadFromCache(workCenterIds.toArray(), "mpdm_workcentre");
    }
}

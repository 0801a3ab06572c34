/*
 * Replacement for the sibling application's MsProcessRouteQueryHelper: process routes (records of
 * pdm_route) by id.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class MsProcessRouteQueryHelper {
    private MsProcessRouteQueryHelper() {
    }

    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> routeIds) {
        return BusinessDataServiceHelper.loadFromCache(routeIds.toArray(), "pdm_route");
    }
}

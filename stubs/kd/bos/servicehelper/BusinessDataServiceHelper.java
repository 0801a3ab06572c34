/*
 * Stand-in for the host platform's BusinessDataServiceHelper: loads whole records from the
 * in-memory store (host.Store); the list of properties to load is not needed there.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : Store.query(entityName, "id", filters, null)) {
            ids.add(row.get("id"));
        }
        return loadFromCache(ids.toArray(), entityName).values().toArray(new DynamicObject[0]);
    }

    /**
     * Each call reads the in-memory store afresh rather than any cache, unlike the platform, which
     * can serve these from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.read(entityName, pk);
            if (obj != null) {
                map.put(obj.getPkValue(), obj);
            }
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.read(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.read(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Store.read(entityName, pk);
    }
}

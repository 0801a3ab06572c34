/*
 * Stand-in for the host platform's SaveServiceHelper: writes records to the in-memory store
 * (host.Store) without running operation plug-ins.
 */
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        update(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.write(obj);
        }
    }
}

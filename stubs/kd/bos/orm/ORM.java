/*
 * Stand-in for the host platform's ORM: hands out new ids from the in-memory store.
 */
package kd.bos.orm;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }

    public long genLongId(DynamicObjectType type) {
        return Store.newId();
    }
}

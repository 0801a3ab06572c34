/*
 * Stand-in for the host platform's ORM: hands out new ids from the in-memory store.
 */
package kd.bos.orm;

import host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }
}

/*
 * Stand-in for the host platform's DeleteServiceHelper: removes the records that match the
 * filters from the in-memory store (host.Store) without running operation plug-ins.
 */
package kd.bos.servicehelper.operation;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : Store.query(entityName, "id", filters, null)) {
            ids.add(row.get("id"));
        }
        for (Object id : ids) {
            Store.delete(entityName, id);
        }
        return ids.size();
    }
}

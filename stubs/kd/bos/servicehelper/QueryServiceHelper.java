/*
 * Stand-in for the host platform's QueryServiceHelper: queries on the in-memory store
 * (host.Store).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * Every matching row is read into memory at once, while the platform's DataSet streams its
     * rows and must be closed after use.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : Store.query(entityName, selectFields, filters, orderBys)) {
            rows.add(new Row(row));
        }
        return new DataSet(rows);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /** Each result row as a DynamicObject whose properties are the select aliases. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : Store.query(entityName, selectFields, filters, orderBys)) {
            rows.addNew().getValues().putAll(row);
        }
        return rows;
    }
}

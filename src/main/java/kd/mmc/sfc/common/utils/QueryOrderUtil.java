/*
 * Queries on production orders (the fields of order entries that reports copy onto their inbound
 * rows, keyed by order entry id), on the work centers and on the unit data of process plan
 * operations.
 */
package kd.mmc.sfc.common.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryOrderUtil {
    private static final String[] ORDER_FIELDS = {"treeentryentity.unit", "treeentryentity.inwardept", "treeentryentity.warehouse",
        "treeentryentity.location", "treeentryentity.auxproperty", "treeentryentity.seq", "treeentryentity.inwardept.fisaccounting"};

    private static final String[] ENTRY_FIELDS = {"billno", "billstatus", "treeentryentity.seq", "treeentryentity.taskstatus",
        "treeentryentity.bizstatus", "treeentryentity.planstatus", "treeentryentity.materielmasterid"};

    /** The listed production order (pom_mftorder) entries with their order's number and status, by entry id. */
    public static Map<Long, Map<String, Object>> getOrderByEntryId(Set<Long> orderEntryIds) {
        return entriesById("getOrderByEntryId", "pom_mftorder", ENTRY_FIELDS, new QFilter("treeentryentity.id", "in", orderEntryIds));
    }

    /**
     * The entries of the orders of the given entity whose order id, or whose own entry id, is in
     * ids; each entry's fields are under their "treeentryentity." paths.
     */
    public static Map<Long, Map<String, Object>> getOrderById(Set<Long> ids, String entity) {
        QFilter filter = new QFilter("id", "in", ids).or(new QFilter("treeentryentity.id", "in", ids));
        return entriesById("getOrderById", entity, ORDER_FIELDS, filter);
    }

    /** The given fields of the order entries that the filter selects, by entry id. */
    private static Map<Long, Map<String, Object>> entriesById(String algoKey, String entity, String[] fields, QFilter filter) {
        StringBuilder select = new StringBuilder("treeentryentity.id entryid");
        for (String field : fields) {
            select.append(',').append(field);
        }
        Map<Long, Map<String, Object>> map = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, select.toString(), new QFilter[] {filter}, null)) {
            for (Row row : ds) {
                Map<String, Object> entry = new LinkedHashMap<>();
                for (String field : fields) {
                    entry.put(field, row.get(field));
                }
                map.put(row.getLong("entryid"), entry);
            }
        }
        return map;
    }

    /**
     * For the activities of an operation row's work center (its "activityentity" rows), whether
     * each needs a positive base quantity ("isrequired"), by activity id; none without a work
     * center.
     */
    public static Map<Object, Boolean> queryWorkCenter(DynamicObject oprEntry, Map<Object, DynamicObject> workCenters) {
        Map<Object, Boolean> required = new HashMap<>(16);
        DynamicObject workCenter = oprEntry.getDynamicObject("oprworkcenter") == null ? null
                : workCenters.get(oprEntry.getDynamicObject("oprworkcenter").getPkValue());
        if (workCenter != null) {
            for (DynamicObject activity : workCenter.getDynamicObjectCollection("activityentity")) {
                if (activity.getDynamicObject("activity") != null) {
                    required.put(activity.getDynamicObject("activity").getPkValue(), activity.getBoolean("isrequired"));
                }
            }
        }
        return required;
    }

    /** The unit data (OprUnitHelper) of each listed process plan operation row, by row id. */
    public static Map<Long, Map<String, Object>> getManftechByEntryId(Set<Long> oprEntryIds) {
        Map<Long, Map<String, Object>> map = new HashMap<>(16);
        for (DynamicObject plan : BusinessDataServiceHelper.load("sfc_manftech", "baseunit,oprentryentity.headqty,oprentryentity.operationqty,oprentryentity.oprunit",
                new QFilter[] {new QFilter("oprentryentity.id", "in", oprEntryIds)})) {
            for (DynamicObject row : plan.getDynamicObjectCollection("oprentryentity")) {
                if (oprEntryIds.contains(row.getLong("id"))) {
                    map.put(row.getLong("id"), OprUnitHelper.getManftechMap(plan, row));
                }
            }
        }
        return map;
    }
}

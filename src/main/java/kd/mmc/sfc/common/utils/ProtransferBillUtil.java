/*
 * Helpers for process transfer bills: the process route bills (sfc_manftech) that transfer
 * entries name, loaded whole or as their operation rows' quantity columns, and new entry ids.
 */
package kd.mmc.sfc.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProtransferBillUtil {
    private static final String[] ENTRY_FIELDS = {"qtysource", "machiningtype", "oprtotalqualifiedqty", "oprtotalreceiveqty",
        "oprtotaloutqty", "oprtotalinqty", "oprtotalinbaseqty", "pushoproutorderbaseqty"};

    /**
     * The operation rows of each process route bill, by bill id; a row's id is under "entryid"
     * and a quantity that the row has not had yet reads as 0.
     */
    public static Map<Long, List<Map<String, Object>>> queryManftechEntrys(Set<Object> ids) {
        StringBuilder select = new StringBuilder("id,oprentryentity.id entryid");
        for (String field : ENTRY_FIELDS) {
            select.append(",oprentryentity.").append(field).append(' ').append(field);
        }
        Map<Long, List<Map<String, Object>>> map = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryManftechEntrys", "sfc_manftech", select.toString(),
                new QFilter[] {new QFilter("id", "in", ids)}, null)) {
            for (Row row : ds) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("entryid", row.get("entryid"));
                for (String field : ENTRY_FIELDS) {
                    entry.put(field, field.endsWith("qty") ? row.getBigDecimal(field) : row.get(field));
                }
                map.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(entry);
            }
        }
        return map;
    }

    /** The process route bills with these ids, by id. */
    public static Map<Object, DynamicObject> getManftechs(Set<Object> ids) {
        Map<Object, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load("sfc_manftech", "id,oprentryentity", new QFilter[] {new QFilter("id", "in", ids)})) {
            map.put(bill.getPkValue(), bill);
        }
        return map;
    }

    /** count new ids for entry rows. */
    public static List<Long> genPkValues(int count) {
        List<Long> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(ORM.create().genLongId("sfc_protransferbill"));
        }
        return ids;
    }
}

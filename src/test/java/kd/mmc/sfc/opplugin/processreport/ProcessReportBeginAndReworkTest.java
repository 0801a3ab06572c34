/*
 * Runs save, audit and unaudit on process report bills from the processreport.json resource and
 * checks what the operations leave in the store. The checked results are serial relation rows,
 * rows copied into process and maintenance plans, rebuilt inbound rows and serial occupation. The
 * helpers turn entry rows into list strings, so one assertion compares a whole sequence, including
 * its order.
 */
package kd.mmc.sfc.opplugin.processreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ProcessReportBeginAndReworkTest {
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        // The "\A" delimiter makes next() return the whole stream as one token; a missing resource
        // gives a null stream, and the Scanner constructor then throws, failing setup.
        try (InputStream in = getClass().getResourceAsStream("/processreport.json"); Scanner s = new Scanner(in, "UTF-8")) {
            Store.load(s.useDelimiter("\\A").next());
        }
    }

    private static void run(String operation, Object... ids) {
        assertTrue(OperationServiceHelper.executeOperate(operation, "sfc_processreportbill", ids, OperateOption.create()).isSuccess());
    }

    /**
     * Builds for example "[SN-1=REWORK, SN-4=QUALIFIED]" from the relation's entry rows in stored
     * order, so a missing, extra or reordered serial changes the string.
     */
    private static String serials(long relationId) {
        List<String> list = new ArrayList<>();
        for (DynamicObject sn : Store.read("sbs_billsnrelation_mmc", relationId).getDynamicObjectCollection("entryentity")) {
            list.add(sn.getString("snnumber") + "=" + sn.getString("inspecttype"));
        }
        return list.toString();
    }

    private static List<Object> field(DynamicObjectCollection rows, String key) {
        List<Object> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            list.add(row.get(key));
        }
        return list;
    }

    private static DynamicObjectCollection planRows(int operation) {
        return Store.read("sfc_manftech", 100L).getDynamicObjectCollection("oprentryentity").get(operation).getDynamicObjectCollection("repsubentryentity");
    }

    @Test
    void saveResetsSerialsLastReworkedAndDeletesTheRestOnlyWhenReworkCompletes() {
        run("save", 3L);
        assertEquals("[SN-1=REWORK]", serials(902L));
        assertEquals("[SN-1=REWORK, SN-4=QUALIFIED]", serials(903L));
    }

    @Test
    void auditCopiesRowsToPlanRebuildsInboundRowsAndOccupiesSerials() {
        run("audit", 4L);
        assertEquals("[411]", field(planRows(0), "srcentryid").toString());
        DynamicObjectCollection inbound = Store.read("sfc_processreportbill", 4L).getDynamicObjectCollection("sumentry").get(0)
                .getDynamicObjectCollection("subentryentity1");
        assertEquals("[1, 2]", field(inbound, "seq").toString());
        // compareTo ignores scale, so 5 or 5.00 both pass; the check on the second row uses equals
        // and needs exactly 60 at scale 0.
        assertEquals(0, new BigDecimal("5").compareTo(inbound.get(0).getBigDecimal("qualifyqty3")));
        assertEquals(1L, inbound.get(0).getLong("inwarconsigner3"));
        assertEquals(new BigDecimal("60"), inbound.get(1).getBigDecimal("qualifyqty3"));
        List<Object> entryIds = new ArrayList<>();
        // Relations for subentryentity1 must point at the rebuilt inbound rows one to one and in
        // the same order, so a relation left on an old row id fails.
        for (DynamicObject rel : Store.readAll("sbs_billsnrelation_mmc")) {
            if ("subentryentity1".equals(rel.getString("entrykey"))) {
                entryIds.add(rel.get("entryid"));
            }
        }
        assertEquals(field(inbound, "id"), entryIds);
        assertEquals(4L, Store.read("bd_snmainfile", 9501L).getLong("occupybillid"));
        assertEquals(4L, Store.read("bd_snmainfile", 9502L).getLong("occupybillid"));
        assertNull(Store.read("bd_snmainfile", 9503L).get("occupybillid"));
    }

    @Test
    void auditOfMaintenanceReportCopiesRowsToMaintenancePlan() {
        run("audit", 9L);
        DynamicObjectCollection rows = Store.read("sfc_mromanuftech", 110L).getDynamicObjectCollection("oprentryentity").get(0)
                .getDynamicObjectCollection("repsubentryentity");
        assertEquals("[911]", field(rows, "srcentryid").toString());
        // The collected value must print as 1.5, so the same amount at another scale, such as
        // 1.50, fails.
        assertEquals("[1.5]", field(rows, "repactualchours").toString());
    }

    @Test
    void unauditRemovesPlanRowsExceptForChargeOffInboundRowsAndSerialRelations() {
        // Both bills are unaudited in one call, and operation 1 must keep rows 999 and 811, in
        // that order, and no others.
        run("unaudit", 7L, 8L);
        assertEquals("[999, 811]", field(planRows(1), "srcentryid").toString());
        assertTrue(Store.read("sfc_processreportbill", 7L).getDynamicObjectCollection("sumentry").get(0).getDynamicObjectCollection("subentryentity1").isEmpty());
        List<Object> relationIds = new ArrayList<>();
        for (DynamicObject rel : Store.readAll("sbs_billsnrelation_mmc")) {
            relationIds.add(rel.get("id"));
        }
        // Lists every remaining relation id in store order, so exactly 900 to 904 must be left.
        assertEquals("[900, 901, 902, 903, 904]", relationIds.toString());
    }
}

/*
 * Pushes and draws process report bill 8 into quality inspection targets and checks the fields
 * filled on each target row. Report row 81 links to an existing order entry and route operation.
 * Report row 82 names order entry 61002, which the store lacks, and has no route, so its lookups
 * find nothing. Draw tests pass an existing inspection apply bill as the target.
 */
package kd.mmc.sfc.opplugin.processreport.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Conversions;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

class ProcessReportConvertTest {
    @BeforeEach
    void load() {
        Store.clear();
        Store.load("{\"bos_org\":[{\"id\":2}],\"bd_biztype\":[{\"id\":7101,\"number\":\"qcpp-003\"},{\"id\":7102,\"number\":\"qcpp-002\"}],"
                + "\"pom_mftorder\":[{\"id\":600,\"billno\":\"MO-1\",\"treeentryentity\":[{\"id\":61001,\"inwardept\":{\"@\":\"bos_org\",\"id\":2}}]}],"
                + "\"pdm_route\":[{\"id\":770,\"processentry\":[{\"id\":7701,\"srcopentryid\":7601}]}],"
                + "\"sfc_processreportbill\":[{\"id\":8,\"sumentry\":["
                + "{\"id\":81,\"manufacturenun\":\"MO-1\",\"manufactureentryid\":{\"id\":61001},\"route_procentryid\":7701},"
                + "{\"id\":82,\"manufacturenun\":\"MO-2\",\"manufactureentryid\":{\"id\":61002}}]}],"
                + "\"qcpp_manuinspecapply\":[{\"id\":1,\"biztype\":{\"@\":\"bd_biztype\",\"id\":7101}},{\"id\":2,\"biztype\":{\"@\":\"bd_biztype\",\"id\":7102}}]}");
    }

    /**
     * No entry key is set on the selected row, so the whole bill is selected and every row of the
     * rule's source entry is a candidate.
     */
    private static PushArgs args(String target) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("sfc_processreportbill");
        args.setTargetEntityNumber(target);
        args.getSelectedRows().add(new ListSelectedRow(8L));
        return args;
    }

    /**
     * Success is asserted before reading, so a failed conversion fails here rather than as an
     * index error on an empty target list.
     */
    private static DynamicObjectCollection rows(ConvertOperationResult result, String entry) {
        assertTrue(result.isSuccess());
        return result.getTargets().get(0).getDynamicObjectCollection(entry);
    }

    @Test
    void inspectionTargetsGetRouteOperationAndInventoryOrgInTheirOwnEntry() {
        // Each pair is a target entity and the entry its rows land in; target rows follow source
        // order, so index 0 comes from report row 81 and index 1 from row 82.
        for (String[] target : new String[][] {{"qcpp_manuinspecapply", "materialentry"}, {"qcpp_manuinspec", "matintoentity"}}) {
            DynamicObjectCollection rows = rows(ConvertServiceHelper.push(args(target[0])), target[1]);
            // 7601 is the srcopentryid of route entry 7701, which row 81 names; org 2 is the
            // inwardept of order entry 61001.
            assertEquals(7601L, rows.get(0).get("srcopentryid"));
            assertEquals(2L, rows.get(0).getDynamicObject("entinvorg").getPkValue());
            assertNull(rows.get(1).get("srcopentryid"));
            assertNull(rows.get(1).get("entinvorg"));
        }
    }

    @Test
    void urgentPassGetsInventoryOrgFromMainBillFields() {
        DynamicObjectCollection rows = rows(ConvertServiceHelper.push(args("qcpp_urgentpass")), "materialentry");
        assertEquals(2L, rows.get(0).getDynamicObject("entinvorg").getPkValue());
        assertNull(rows.get(0).get("srcopentryid"));
    }

    @Test
    void drawOffersRowsOnlyToTargetsOfInspectionBusinessTypes() {
        DynamicObject allowed = Store.read("qcpp_manuinspecapply", 1L);
        // Apply bill 1 has type qcpp-003 and no material rows of its own, so a size of 2 means
        // both report rows were drawn in; apply bill 2, type qcpp-002, must be refused under both
        // rules.
        assertEquals(2, rows(Conversions.convert(args("qcpp_manuinspecapply"), allowed, OperateOption.create()), "materialentry").size());
        assertFalse(Conversions.convert(args("qcpp_manuinspecapply"), Store.read("qcpp_manuinspecapply", 2L), OperateOption.create()).isSuccess());
        assertFalse(Conversions.convert(args("qcpp_urgentpass"), Store.read("qcpp_manuinspecapply", 2L), OperateOption.create()).isSuccess());
    }
}

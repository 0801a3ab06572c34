package kd.mmc.sfc.opplugin.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Events;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ManftechOperationsTest {
    @BeforeEach
    void load() {
        Store.clear();
        Events.take();
        Store.load("{\"pom_mftorder\":[{\"id\":601,\"treeentryentity\":[{\"id\":61002,\"taskstatus\":\"D\"}]}],"
                + "\"pom_mftstock\":[{\"id\":651,\"orderentryid\":{\"id\":61002},\"stockentry\":[{\"id\":6511,\"actissueqty\":30.0,\"rejectedqty\":2.0,\"feedingqty\":1.0}]}],"
                + "\"bos_org\":[{\"id\":2}],\"sfc_manftech\":[{\"id\":102,\"billno\":\"MT-3\",\"billstatus\":\"B\",\"org\":{\"@\":\"bos_org\",\"id\":2},\"manufactureid\":601,\"mftentryseq\":{\"id\":61002},\"oprentryentity\":["
                + row(1021, "1", "20", "1001", "C") + "," + row(1022, "1", "10", "1002", "C") + ","
                + row(1023, "2", "10", "1001", "D") + "," + row(1024, "2", "9", "1001", "C") + "]}]}");
    }

    private static String row(int id, String parent, String no, String machiningType, String status) {
        return "{\"id\":" + id + ",\"oprparent\":\"" + parent + "\",\"oprno\":\"" + no + "\",\"machiningtype\":\"" + machiningType
                + "\",\"oprstatus\":\"" + status + "\",\"oprqty\":50.0,\"headqty\":1.0,\"operationqty\":2.0,\"oprtotalinqty\":0.0,\"oprtotaloutqty\":7.0}";
    }

    private static void run(String operation, String selection) {
        OperateOption option = OperateOption.create();
        if (selection != null) {
            option.setVariableValue("operateOption", selection);
        }
        assertTrue(OperationServiceHelper.executeOperate(operation, "sfc_manftech", new Object[] {102L}, option).isSuccess());
    }

    private static DynamicObjectCollection rows() {
        return Store.read("sfc_manftech", 102L).getDynamicObjectCollection("oprentryentity");
    }

    private static List<Object> field(String key) {
        List<Object> list = new ArrayList<>();
        for (DynamicObject row : rows()) {
            list.add(row.get(key));
        }
        return list;
    }

    @Test
    void auditSeedsFirstOperationOfEachSequenceAndUnauditClearsTotals() {
        run("audit", null);
        assertEquals("[0.0, 50.0, 0.0, 50.0]", field("oprtotalinqty").toString());
        assertEquals(0, new BigDecimal("25").compareTo(rows().get(1).getBigDecimal("oprtotalinbaseqty")));
        assertEquals(0, new BigDecimal("29").compareTo(Store.read("pom_mftstock", 651L).getDynamicObjectCollection("stockentry").get(0)
                .getBigDecimal("availableqty")));
        run("unaudit", null);
        assertEquals("[0, 0, 0, 0]", field("oprtotalinqty").toString());
        assertEquals("[0, 0, 0, 0]", field("oprtotaloutqty").toString());
    }

    @Test
    void rowReleaseRaisesEventAndPushesReleasedOutsourcedRowsToOutsourcingOrder() {
        run("row_release", "[1021,1022]");
        assertEquals("[D, D, D, C]", field("oprstatus").toString());
        List<String[]> events = Events.take();
        assertEquals("autoCreateOrder", events.get(0)[0]);
        assertTrue(events.get(0)[1].contains("\"oprentryids\":[\"1021\",\"1022\"]"), events.get(0)[1]);
        List<DynamicObject> orders = Store.readAll("om_mftorder");
        assertEquals(1, orders.size());
        assertEquals("B", orders.get(0).getString("billstatus"));
        assertEquals(1022L, orders.get(0).getDynamicObjectCollection("treeentryentity").get(0).get("srcbillentryid"));
    }

    @Test
    void rowOperationsChangeOnlySelectedRowsInTheirDirection() {
        run("row_release", null);
        assertEquals("[C, C, D, C]", field("oprstatus").toString());
        assertTrue(Store.readAll("om_mftorder").isEmpty());

        run("row_start", "[1023]");
        run("row_unrelease", "[1023]");
        assertEquals("[C, C, D, C]", field("oprstatus").toString());
        assertNull(rows().get(2).get("actualstarttime"));
        run("row_cancel", "[1024]");
        assertEquals(true, rows().get(3).get("oprinvalid"));
        run("row_start", "[1021]");
        assertEquals("E", rows().get(0).getString("oprstatus"));
        assertNotNull(rows().get(0).get("actualstarttime"));
        assertEquals("E", Store.read("pom_mftorder", 601L).getDynamicObjectCollection("treeentryentity").get(0).getString("taskstatus"));
    }

    @Test
    void finishedOperationEventMakesAuditedProcessReport() {
        Events.deliver(new ManftechToProcessReportOp(), "finish", "{\"sourcebillid\":102,\"sourceentryid\":1022,\"finishqty\":5}");
        List<DynamicObject> reports = Store.readAll("sfc_processreportbill");
        assertEquals(1, reports.size());
        assertEquals("C", reports.get(0).getString("billstatus"));
        DynamicObject row = reports.get(0).getDynamicObjectCollection("sumentry").get(0);
        assertEquals("1022", row.getString("oprentryid"));
        assertEquals(5, row.getInt("completqty"));
        assertEquals(5, row.getInt("qualifyqty"));
    }
}

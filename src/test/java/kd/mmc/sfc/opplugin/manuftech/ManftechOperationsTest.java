/*
 * Runs row and bill operations on plan 102 through OperationServiceHelper and then checks the
 * stored operation rows, the linked order and stock records, the raised events and the validation
 * messages. load writes one JSON fixture whose plan status each test picks: order 601 with task
 * entry 61002, stock record 651 for that entry, and four operation rows built by row. The selected
 * row ids reach the plugins as the "operateOption" variable. Events.take in setup drains events
 * left by earlier tests, so each test's take returns only its own events.
 */
package kd.mmc.sfc.opplugin.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ManftechOperationsTest {
    @BeforeEach
    void clear() {
        Store.clear();
        Events.take();
    }

    private static void load(String billStatus) {
        // Rows 1021 and 1022 form sequence 1 with numbers 20 and 10, rows 1023 and 1024 form
        // sequence 2 with numbers 10 and 9; only 1023 starts in status D and only 1022 has
        // machining type 1002.
        Store.load("{\"pom_mftorder\":[{\"id\":601,\"billstatus\":\"C\",\"treeentryentity\":[{\"id\":61002,\"taskstatus\":\"D\",\"bizstatus\":\"A\"}]}],"
                + "\"pom_mftstock\":[{\"id\":651,\"orderentryid\":{\"id\":61002},\"stockentry\":[{\"id\":6511,\"actissueqty\":30.0,\"rejectedqty\":2.0,\"feedingqty\":1.0}]}],"
                + "\"bos_org\":[{\"id\":2}],\"sfc_manftech\":[{\"id\":102,\"billno\":\"MT-3\",\"billstatus\":\"" + billStatus + "\",\"org\":{\"@\":\"bos_org\",\"id\":2},\"manufactureid\":601,\"mftentryseq\":{\"id\":61002},\"oprentryentity\":["
                + row(1021, "1", "20", "1001", "C") + "," + row(1022, "1", "10", "1002", "C") + ","
                + row(1023, "2", "10", "1001", "D") + "," + row(1024, "2", "9", "1001", "C") + "]}]}");
    }

    private static String row(int id, String parent, String no, String machiningType, String status) {
        // Every row shares the same quantities, totals and cost center 6601, so results can differ
        // only by sequence, number, machining type and status.
        return "{\"id\":" + id + ",\"oprparent\":\"" + parent + "\",\"oprno\":\"" + no + "\",\"machiningtype\":\"" + machiningType
                + "\",\"oprstatus\":\"" + status + "\",\"oprqty\":50.0,\"headqty\":1.0,\"operationqty\":2.0,\"oprtotalinqty\":0.0,\"oprtotaloutqty\":7.0,\"ecostcenter\":{\"id\":6601}}";
    }

    private static OperationResult execute(String operation, String selection) {
        OperateOption option = OperateOption.create();
        // The selection is a JSON array of row ids as text; null sends no selection at all.
        option.setVariableValue("operateOption", selection);
        return OperationServiceHelper.executeOperate(operation, "sfc_manftech", new Object[] {102L}, option);
    }

    private static void run(String operation, String selection) {
        assertTrue(execute(operation, selection).isSuccess());
    }

    /**
     * Requires failure and joins every error and validation message in the order returned, so the
     * compared string also checks their order.
     */
    private static String errors(String operation, String selection) {
        OperationResult result = execute(operation, selection);
        assertFalse(result.isSuccess());
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages.toString();
    }

    private static DynamicObjectCollection rows() {
        // Reads the plan from the store on every call, so assertions see what the operations
        // persisted rather than a cached copy.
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
        load("B");
        run("audit", null);
        // The seeded rows are 1022 (number 10 in sequence 1) and 1024 (number 9 in sequence 2);
        // choosing 9 over 10 means the numbers are compared as integers, because as text "10"
        // sorts before "9".
        assertEquals("[0.0, 50.0, 0.0, 50.0]", field("oprtotalinqty").toString());
        assertEquals(0, new BigDecimal("25").compareTo(rows().get(1).getBigDecimal("oprtotalinbaseqty")));
        // The stock row starts with 30 issued, 2 rejected and 1 fed, and audit must leave 29
        // available.
        assertEquals(0, new BigDecimal("29").compareTo(Store.read("pom_mftstock", 651L).getDynamicObjectCollection("stockentry").get(0)
                .getBigDecimal("availableqty")));
        run("unaudit", null);
        // After unaudit the totals print as "0" rather than the fixture's "0.0", so these strings
        // check the stored representation as well as the value.
        assertEquals("[0, 0, 0, 0]", field("oprtotalinqty").toString());
        assertEquals("[0, 0, 0, 0]", field("oprtotaloutqty").toString());
    }

    @Test
    void rowReleaseRaisesEventAndPushesReleasedOutsourcedRowsToOutsourcingOrder() {
        load("C");
        // Releasing 1021 and 1022 moves both to D, while 1023 was already D and the unselected
        // 1024 stays C.
        run("row_release", "[1021,1022]");
        assertEquals("[D, D, D, C]", field("oprstatus").toString());
        List<String[]> events = Events.take();
        assertEquals("autoCreateOrder", events.get(0)[0]);
        // The event payload carries the released row ids as strings, not numbers.
        assertTrue(events.get(0)[1].contains("\"oprentryids\":[\"1021\",\"1022\"]"), events.get(0)[1]);
        List<DynamicObject> orders = Store.readAll("om_mftorder");
        assertEquals(1, orders.size());
        assertEquals("B", orders.get(0).getString("billstatus"));
        // Only 1022, the row with machining type 1002, becomes an outsourcing order, and that
        // order is saved in status B.
        assertEquals(1022L, orders.get(0).getDynamicObjectCollection("treeentryentity").get(0).get("srcbillentryid"));
    }

    @Test
    void rowOperationsChangeOnlySelectedRowsInTheirDirection() {
        load("C");
        // Starting 1023 moves only that row to E, stamps its actual start time and moves the
        // order's task entry to E as well.
        run("row_start", "[1023]");
        assertEquals("[C, C, E, C]", field("oprstatus").toString());
        assertNotNull(rows().get(2).get("actualstarttime"));
        assertEquals("E", Store.read("pom_mftorder", 601L).getDynamicObjectCollection("treeentryentity").get(0).getString("taskstatus"));
        run("row_unrelease", "[1023]");
        assertEquals("[C, C, D, C]", field("oprstatus").toString());
        assertNull(rows().get(2).get("actualstarttime"));
        // Cancelling 1024 flags it invalid, so a later unrelease of it is refused with two
        // messages: one for the cancelled row and one because its status is not started, finished
        // or closed.
        run("row_cancel", "[1024]");
        assertEquals(true, rows().get(3).get("oprinvalid"));
        assertEquals("[工序已作废，不允许反执行至下达（工序序列：2；工序号：9）。, 工序状态为“开工”、“完工”或者“关闭”时，才可反执行至下达（工序序列：2；工序号：9）。]",
                errors("row_unrelease", "[1024]"));
    }

    @Test
    void planValidatorRefusesRowOperationsOnUnauditedPlanAndDeleteOfPlanWithChildPlan() {
        load("A");
        // On a plan in status A, row_start is refused as unaudited and a release without a
        // selection asks for rows; neither refused call changes row statuses or the order's task
        // status.
        assertEquals("[工序计划未审核，不允许执行至开工。]", errors("row_start", "[1023]"));
        assertEquals("[请选择要执行的“工序”数据。]", errors("row_release", null));
        assertEquals("[C, C, D, C]", field("oprstatus").toString());
        assertEquals("D", Store.read("pom_mftorder", 601L).getDynamicObjectCollection("treeentryentity").get(0).getString("taskstatus"));
        // Plan 103 names 102 as its parent through the text field parentplanid, which gives the
        // delete its second error; the first comes from the released row 1023 (sequence 2, number
        // 10), and plan 102 stays in the store.
        Store.load("{\"sfc_manftech\":[{\"id\":103,\"billno\":\"MT-4\",\"billstatus\":\"A\",\"parentplanid\":\"102\"}]}");
        assertEquals("[存在下达或后续操作，不允许删除（工序计划：MT-3；工序序列：2；工序号：10）。, 下游存在工序计划，不允许删除。]", errors("delete", null));
        assertNotNull(Store.read("sfc_manftech", 102L));
    }

    @Test
    void finishedOperationEventMakesAuditedProcessReport() {
        load("C");
        // Delivering the finish event straight to ManftechToProcessReportOp for row 1022 with
        // quantity 5 must create exactly one audited report whose completed and qualified
        // quantities are both 5.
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

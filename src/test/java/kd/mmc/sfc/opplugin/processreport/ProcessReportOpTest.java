/*
 * Checks the save, submit and audit operations of process reports against an inline fixture that
 * links each bill's transaction type to a business type carrying a domain value. Submit is
 * expected to reject bills that are already submitted and bills whose staff report mode does not
 * fit the domain, while still passing the other bills in the same call.
 */
package kd.mmc.sfc.opplugin.processreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ProcessReportOpTest {
    @BeforeEach
    void load() {
        Store.clear();
        // Bills 1 to 3 start saved (A), and bill 4 is already submitted (B) and has no transaction
        // type; transaction type 8001 leads to domain 7 and 8002 to domain 3.
        Store.load("{\"bd_biztype\":[{\"id\":7001,\"domain\":\"7\"},{\"id\":7002,\"domain\":\"3\"}],"
                + "\"bd_transactiontype\":[{\"id\":8001,\"transactiontype\":{\"@\":\"bd_biztype\",\"id\":7001}},"
                + "{\"id\":8002,\"transactiontype\":{\"@\":\"bd_biztype\",\"id\":7002}}],"
                + "\"sfc_processreportbill\":["
                + "{\"id\":1,\"billno\":\"PR-1\",\"billstatus\":\"A\",\"staffreport\":\"hours\",\"transactiontype\":{\"@\":\"bd_transactiontype\",\"id\":8001}},"
                + "{\"id\":2,\"billno\":\"PR-2\",\"billstatus\":\"A\",\"staffreport\":\"hours\",\"transactiontype\":{\"@\":\"bd_transactiontype\",\"id\":8002}},"
                + "{\"id\":3,\"billno\":\"PR-3\",\"billstatus\":\"A\",\"staffreport\":\"qty\",\"transactiontype\":{\"@\":\"bd_transactiontype\",\"id\":8001}},"
                + "{\"id\":4,\"billno\":\"PR-4\",\"billstatus\":\"B\",\"staffreport\":\"hours\"}]}");
    }

    private OperationResult run(String operation, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, "sfc_processreportbill", ids, OperateOption.create());
    }

    @Test
    void saveStoresReportWhoseStaffReportFitsTheBusinessType() {
        OperationResult result = run("save", 1L);
        assertTrue(result.isSuccess());
        assertEquals(1L, result.getSuccessPkIds().get(0));
    }

    @Test
    void submitRejectsHoursOutsideRepairOtherModesInsideRepairAndSubmittedBills() {
        // Bill 1 pairs hours with domain 7 and passes; bill 2 pairs hours with domain 3 and gets
        // the message that the business type is not repair, so hours are not allowed; bill 3 pairs
        // qty with domain 7 and gets the message that a repair type must report by hours.
        OperationResult result = run("submit", 1L, 2L, 3L, 4L);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("B", Store.read("sfc_processreportbill", 1L).getString("billstatus"));
        assertEquals("A", Store.read("sfc_processreportbill", 2L).getString("billstatus"));
        // Bill 4's error is expected first even though its id is passed last, so these indexes
        // depend on that order of messages.
        assertEquals(4L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("事务类型的业务类型不为检修，人员汇报不能按工时。", result.getAllErrorOrValidateInfo().get(1).getMessage());
        assertEquals("事务类型的业务类型为检修，人员汇报必须按工时。", result.getAllErrorOrValidateInfo().get(2).getMessage());
    }

    @Test
    void auditSetsStatusAudited() {
        assertTrue(run("audit", 4L).isSuccess());
        assertEquals("C", Store.read("sfc_processreportbill", 4L).getString("billstatus"));
    }
}

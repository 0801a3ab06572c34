/*
 * Audits and unaudits process reports loaded from the processreport-audit.json resource. Audit
 * compares picked components with the reported quantity and either blocks, warns or goes on; it
 * then saves inbound bills for report rows, or raises an autosend event for direct-send rows.
 * Unaudit recalculates the use quantity on the first task entry of order 602, which useQty reads.
 * Events are drained before each test so take returns only that test's events.
 */
package kd.mmc.sfc.opplugin.processreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Events;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ProcessReportAuditCheckTest {
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Events.take();
        try (InputStream in = getClass().getResourceAsStream("/processreport-audit.json"); Scanner s = new Scanner(in, "UTF-8")) {
            Store.load(s.useDelimiter("\\A").next());
        }
    }

    private static OperationResult run(String operation, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, "sfc_processreportbill", ids, option);
    }

    private static List<String> messages(OperationResult result) {
        List<String> list = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            list.add(info.getMessage());
        }
        return list;
    }

    private static BigDecimal useQty() {
        // Reads the order from the store each time, so it shows the value after the latest audit
        // or unaudit.
        return Store.read("pom_mftorder", 602L).getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("useqty");
    }

    @Test
    void auditOfCoveredReportSavesInboundBillAndUnauditRecalculatesUse() {
        // Auditing report 9 saves one inbound bill whose row points at the report's first sub row
        // with quantity 10, sets use to 10 and raises no event.
        assertTrue(run("audit", OperateOption.create(), 9L).isSuccess());
        List<DynamicObject> inbound = Store.readAll("im_mdc_mftmanuinbill");
        assertEquals(1, inbound.size());
        DynamicObject row = inbound.get(0).getDynamicObjectCollection("billentry").get(0);
        Object subRowId = Store.read("sfc_processreportbill", 9L).getDynamicObjectCollection("sumentry").get(0)
                .getDynamicObjectCollection("subentryentity1").get(0).getPkValue();
        assertEquals(subRowId, row.get("srcbillentryid"));
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("qty")));
        assertEquals(0, BigDecimal.TEN.compareTo(useQty()));
        assertTrue(Events.take().isEmpty());

        // Unaudit brings use back to zero.
        assertTrue(run("unaudit", OperateOption.create(), 9L).isSuccess());
        assertEquals(0, useQty().signum());
    }

    @Test
    void shortfallOfComponentAndReplacementGroupBlocksUnlessAuditOptionAllowsWarning() {
        // Report 10 reports 12: component C1 should use 24 but used 20, and group G1 should use 12
        // sets but used 11, so audit fails, the report stays in B and no inbound bill is saved.
        OperationResult blocked = run("audit", OperateOption.create(), 10L);
        assertFalse(blocked.isSuccess());
        assertEquals("[存在未完全领料的物料：工序汇报产品编码“P”产品名称“Product”累计汇报数量“12”，物料编码“C1” 物料名称“One”应领用“24”，实际领用“20”。, "
                + "存在未完全领料的物料替代关系/替代号：汇报产品编码“P” 产品名称“Product” 累计汇报数量“12”，替代关系/替代号“G1” 基本单位应领用套数“12”，基本单位实际领用套数“11”。]",
                messages(blocked).toString());
        assertEquals("B", Store.read("sfc_processreportbill", 10L).getString("billstatus"));
        assertTrue(Store.readAll("im_mdc_mftmanuinbill").isEmpty());

        OperateOption option = OperateOption.create();
        // With processreportaudit set to "true" the same two shortfalls become warnings: audit
        // succeeds and still returns both messages.
        option.setVariableValue("processreportaudit", "true");
        OperationResult warned = run("audit", option, 10L);
        assertTrue(warned.isSuccess());
        assertEquals(2, messages(warned).size());
    }

    @Test
    void directSendRowRaisesAutosendEventAndOtherRowOfItsTransactionTypeGetsInboundBill() {
        // Auditing reports 11 and 12 together raises one autosend event for report 11's row 111
        // with rule 1 for org 2, while report 12's row gets the only inbound bill.
        assertTrue(run("audit", OperateOption.create(), 11L, 12L).isSuccess());
        List<String[]> events = Events.take();
        assertEquals(1, events.size());
        assertEquals("sfc_processreportbill.autosend", events.get(0)[0]);
        assertTrue(events.get(0)[1].contains("\"orgAndEntryIds\":{\"2-2-11\":[111]}"), events.get(0)[1]);
        assertTrue(events.get(0)[1].contains("\"orgIdAndRuleId\":{\"2\":1}"), events.get(0)[1]);
        List<DynamicObject> inbound = Store.readAll("im_mdc_mftmanuinbill");
        assertEquals(1, inbound.size());
        assertEquals(Store.read("sfc_processreportbill", 12L).getDynamicObjectCollection("sumentry").get(0).getDynamicObjectCollection("subentryentity1")
                .get(0).getPkValue(), inbound.get(0).getDynamicObjectCollection("billentry").get(0).get("srcbillentryid"));
    }
}

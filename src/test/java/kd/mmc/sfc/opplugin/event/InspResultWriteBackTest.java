/*
 * Checks how InspResultAuditWbReportPlugin writes inspection results back on audit and unaudit
 * events, using an in-memory Store that is filled from inspresult.json before every test. Each
 * test sends JSON payloads through Events and then reads process plan 103, process report 12 or
 * transfer bill 5 back from the Store. It checks quantities, operation and first-inspection
 * statuses, scrap lines and serial-number relations.
 */
package kd.mmc.sfc.opplugin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Events;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class InspResultWriteBackTest {
    /**
     * Payload tail shared by the report tests. It names the process report bill as source, with
     * entries 121 and 122 carrying sampling results Y and N, and each test puts its own operate
     * key in front.
     */
    private static final String REPORT_ROWS = "\"ck_srcentitynumber\":\"sfc_processreportbill\",\"biztype\":\"960042738642880512\","
            + "\"srcbills\":[{\"srcbillentryid\":121,\"result_entryid\":1,\"samplingresult\":\"Y\"},{\"srcbillentryid\":122,\"result_entryid\":2,\"samplingresult\":\"N\"}]}";

    @BeforeEach
    void load() throws IOException {
        // Clearing first keeps data written by one test, such as the audit's scrap line, out of
        // the next.
        Store.clear();
        try (InputStream in = getClass().getResourceAsStream("/inspresult.json"); Scanner s = new Scanner(in, "UTF-8")) {
            // The \\A delimiter makes next() return the whole file as one token.
            Store.load(s.useDelimiter("\\A").next());
        }
    }

    private static void event(String payload) {
        Events.deliver(new InspResultAuditWbReportPlugin(), "inspresult", payload);
    }

    private static DynamicObjectCollection planRows() {
        return Store.read("sfc_manftech", 103L).getDynamicObjectCollection("oprentryentity");
    }

    private static DynamicObject reportRow(int index) {
        return Store.read("sfc_processreportbill", 12L).getDynamicObjectCollection("sumentry").get(index);
    }

    @Test
    void auditWritesQuantitiesStatusesAndScrapLineWithSerials() {
        event("{\"operate\":\"audit\"," + REPORT_ROWS);
        // compareTo is used rather than equals, so 16 and 16.00 count as equal despite their
        // different scale.
        assertEquals(0, new BigDecimal("16").compareTo(reportRow(0).getBigDecimal("qualifyqty")));
        assertEquals("E", planRows().get(0).getString("oprstatus"));
        assertEquals("C", planRows().get(0).getString("firstinspectionstatus"));
        assertEquals("F", planRows().get(1).getString("oprstatus"));
        assertEquals("N", planRows().get(1).getString("firstinspectionstatus"));
        assertEquals(0, new BigDecimal("1.1").compareTo(reportRow(1).getDynamicObjectCollection("subentryentity1").get(0).getBigDecimal("conformityqty3")));
        DynamicObject scrapLine = reportRow(0).getDynamicObjectCollection("subentryentity1").get(0);
        assertEquals(1L, scrapLine.getLong("inwarconsigner3"));
        assertEquals(0, new BigDecimal("2").compareTo(scrapLine.getBigDecimal("scrapqty3")));
        List<DynamicObject> relations = Store.readAll("sbs_billsnrelation_mmc");
        assertEquals(2, relations.size());
        // The test expects the second of the two relations to point at the new scrap line and to
        // carry serial SN-12.
        assertEquals(scrapLine.getPkValue(), relations.get(1).get("entryid"));
        assertEquals("SN-12", relations.get(1).getDynamicObjectCollection("entryentity").get(0).getString("snnumber"));
    }

    @Test
    void unauditResetsInspectionUnstartsOpenOperationsAndDropsScrapLine() {
        event("{\"operate\":\"audit\"," + REPORT_ROWS);
        DynamicObject report = Store.read("sfc_processreportbill", 12L);
        // Zeroing junkbaseqty on report row 0 before the unaudit sets up the case in which the
        // scrap line is expected to be gone afterwards.
        report.getDynamicObjectCollection("sumentry").get(0).set("junkbaseqty", BigDecimal.ZERO);
        Store.write(report);
        event("{\"operate\":\"unaudit\"," + REPORT_ROWS);
        assertEquals("A", planRows().get(0).getString("firstinspectionstatus"));
        assertEquals("E", planRows().get(1).getString("oprstatus"));
        assertNull(planRows().get(1).get("actualcompletiontime"));
        assertTrue(reportRow(0).getDynamicObjectCollection("subentryentity1").isEmpty());
    }

    @Test
    void transferEntriesGetOperationUnitQuantities() {
        // This payload has no biztype or sampling results, and it names out entry 51 of a transfer
        // bill instead of report rows.
        event("{\"operate\":\"audit\",\"ck_srcentitynumber\":\"sfc_protransferbill\",\"srcbills\":[{\"srcbillentryid\":51}]}");
        DynamicObject out = Store.read("sfc_protransferbill", 5L).getDynamicObjectCollection("outentryentity").get(0);
        assertEquals(0, new BigDecimal("16").compareTo(out.getBigDecimal("conformityqty")));
        assertEquals(0, new BigDecimal("2").compareTo(out.getBigDecimal("discardqty")));
        assertEquals("D", planRows().get(0).getString("oprstatus"));
    }
}

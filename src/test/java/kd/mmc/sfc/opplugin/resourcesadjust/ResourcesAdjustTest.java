/*
 * Saves and audits resource adjustment bills and checks what the audit writes into the activity
 * rows of plan 100, and which adjustments save or audit reject. Every bill shares org, plan and
 * operation and differs only in id, bookdate and activity rows. Each test therefore varies one
 * condition: an existing or a new activity, a negative result, or a bookdate at the accounting
 * org's close date.
 */
package kd.mmc.sfc.opplugin.resourcesadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ResourcesAdjustTest {
    @BeforeEach
    void load() {
        Store.clear();
        // Org 2, the bills' org, has org 1 as parent, and org 1 is the accounting org ACCT with
        // the close date; operation 1001 has one activity, 10011 at 5.0, and operation 1002 has
        // none.
        Store.load("{\"bos_org\":[{\"id\":1,\"name\":\"ACCT\",\"fisaccounting\":true,\"closedate\":\"2026-11-30\"},"
                + "{\"id\":2,\"parent\":{\"@\":\"bos_org\",\"id\":1}}],"
                + "\"sfc_manftech\":[{\"id\":100,\"billno\":\"MT-1\",\"oprentryentity\":[{\"id\":1001,\"repsubentryentity\":["
                + "{\"id\":10011,\"repactualqty\":5.0,\"seq\":1}]},{\"id\":1002,\"repsubentryentity\":[]}]}],"
                + "\"sfc_resourcesadjust\":["
                + bill(1, "2026-12-22", "{\"id\":111,\"reportactentity\":10011,\"repactualqty\":5.0,\"adjustactualqty\":2.0},"
                        + "{\"id\":112,\"repactivity\":{\"id\":9902},\"adjustactualqty\":3.0}") + ","
                + bill(2, "2026-12-22", "{\"id\":211,\"reportactentity\":10011,\"repactualqty\":5.0,\"adjustactualqty\":-6.0}") + ","
                + bill(3, "2026-11-30", "{\"id\":311,\"reportactentity\":10011,\"repactualqty\":5.0,\"adjustactualqty\":1.0}") + ","
                + bill(4, "2026-12-22", "{\"id\":411,\"repactivity\":{\"id\":9903},\"adjustactualqty\":4.0}").replace("\"manftechentry\":1001", "\"manftechentry\":1002") + "]}");
    }

    /**
     * The sumentry id is the bill id with 1 appended, for example 11 for bill 1; the fixture's
     * replace moves bill 4 to operation 1002 by rewriting the single "manftechentry":1001 written
     * here.
     */
    private static String bill(int id, String bookdate, String rows) {
        return "{\"id\":" + id + ",\"billstatus\":\"B\",\"org\":{\"@\":\"bos_org\",\"id\":2},\"bookdate\":\"" + bookdate + "\","
                + "\"sumentry\":[{\"id\":" + id + "1,\"manftechentry\":1001,\"manftechno\":{\"@\":\"sfc_manftech\",\"id\":100},"
                + "\"repsubentryentity\":[" + rows + "]}]}";
    }

    private static OperationResult run(String operation, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, "sfc_resourcesadjust", ids, OperateOption.create());
    }

    private static DynamicObjectCollection activities() {
        return activities(0);
    }

    private static DynamicObjectCollection activities(int operation) {
        return Store.read("sfc_manftech", 100L).getDynamicObjectCollection("oprentryentity").get(operation).getDynamicObjectCollection("repsubentryentity");
    }

    @Test
    void auditAddsAdjustmentToPlanActivityAndAppendsNewActivity() {
        assertTrue(run("audit", 1L).isSuccess());
        DynamicObjectCollection rows = activities();
        assertEquals(2, rows.size());
        // 5 in the plan plus 2 from row 111 gives 7; row 112 names activity 9902, which the plan
        // lacks, and must come back as a new row with seq 3 and quantity 3.
        assertEquals(0, new BigDecimal("7").compareTo(rows.get(0).getBigDecimal("repactualqty")));
        DynamicObject added = rows.get(1);
        assertEquals(3, added.getInt("seq"));
        assertEquals(0, new BigDecimal("3").compareTo(added.getBigDecimal("repactualqty")));
        assertEquals(9902L, added.getDynamicObject("repactivity").getPkValue());
    }

    @Test
    void auditAppendsFirstActivityOfOperationWithoutActivitiesAndGoesOnToOtherDocuments() {
        // Bill 4 goes first, and operation 0 reading 7 afterwards shows that bill 1 was still
        // audited in the same call.
        assertTrue(run("audit", 4L, 1L).isSuccess());
        DynamicObjectCollection added = activities(1);
        assertEquals(1, added.size());
        assertEquals(1, added.get(0).getInt("seq"));
        assertEquals(0, new BigDecimal("4").compareTo(added.get(0).getBigDecimal("repactualqty")));
        assertEquals(0, new BigDecimal("7").compareTo(activities().get(0).getBigDecimal("repactualqty")));
    }

    @Test
    void saveRejectsAdjustmentLeavingActivityBelowZero() {
        // Row 211 adjusts 5 by -6, giving -1, so save fails and the activity keeps 5; the
        // message's nulls are the sequence and operation number that the fixture leaves out.
        OperationResult result = run("save", 2L);
        assertFalse(result.isSuccess());
        assertEquals("工序活动第1行须满足条件：实际总量+调整实际总量≥0（工序计划编码：MT-1；工序序列：null；工序号：null）。",
                result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(0, new BigDecimal("5").compareTo(activities().get(0).getBigDecimal("repactualqty")));
    }

    @Test
    void auditAloneRejectsBookdateOnOrBeforeCloseDateOfAccountingOrg() {
        // Bill 3's bookdate equals ACCT's close date, so save accepts it and audit rejects it,
        // naming ACCT, which is reached through org 2's parent.
        assertTrue(run("save", 3L).isSuccess());
        OperationResult result = run("audit", 3L);
        assertFalse(result.isSuccess());
        assertEquals("汇报资源调整单的调整日期不在生产组织对应核算组织(ACCT)的账期之前，不允许审核。", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }
}

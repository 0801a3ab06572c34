/*
 * Runs save and audit on process transfer bills from the protransfer.json resource. It checks the
 * validation messages and the totals, statuses and records that the audit writes back to plan 100
 * and order 600. run returns the result so that rejections can be inspected, and messages renders
 * each error as "pk:message", so one string comparison covers which bills failed, why, and in what
 * order.
 */
package kd.mmc.sfc.opplugin.protransfer;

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

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ProtransferBillSaveAndAuditTest {
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        try (InputStream in = getClass().getResourceAsStream("/protransfer.json"); Scanner s = new Scanner(in, "UTF-8")) {
            Store.load(s.useDelimiter("\\A").next());
        }
    }

    private static OperationResult run(String operation, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, "sfc_protransferbill", ids, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        List<String> list = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            list.add(info.getPkValue() + ":" + info.getMessage());
        }
        return list;
    }

    private static DynamicObject row(int index) {
        return Store.read("sfc_manftech", 100L).getDynamicObjectCollection("oprentryentity").get(index);
    }

    @Test
    void saveRejectsEntriesWithoutPlanBizTypeOrQualityOrg() {
        // Only bill 1 passes. Bill 6 fails because the business type must be sequential or reverse
        // transfer, bill 7 because the plan operation and out operation are empty, and bill 8
        // because an outsourced operation transfer lacks a quality org.
        OperationResult result = run("save", 1L, 6L, 7L, 8L);
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("[6:转出明细第1行：业务类型须为顺序转移或逆序转移。, 7:转出明细第1行：工序计划和转出工序不能为空。, "
                + "8:转出明细第1行：委外工序转出须填写质量组织。]", messages(result).toString());
    }

    @Test
    void sequenceAuditMovesTotalsStartsOperationAndOrderEntry() {
        OperationResult result = run("audit", 1L);
        // The message list becomes the failure text, so a rejected audit shows its reasons.
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("C", Store.read("sfc_protransferbill", 1L).getString("billstatus"));
        // equals on BigDecimal also compares scale, so these totals must come back as exactly
        // 100.0 and 110.0, while the compareTo check for 170 accepts any scale.
        assertEquals(new BigDecimal("100.0"), row(0).getBigDecimal("oprtotaloutqty"));
        assertEquals("F", row(0).getString("oprstatus"));
        assertEquals(0, new BigDecimal("170").compareTo(row(1).getBigDecimal("oprtotalinqty")));
        assertEquals(new BigDecimal("110.0"), row(1).getBigDecimal("oprtotalinbaseqty"));
        assertEquals("E", Store.read("pom_mftorder", 600L).getDynamicObjectCollection("treeentryentity").get(0).getString("taskstatus"));
        // The audit must leave exactly two kdtx_branch records in the store.
        assertEquals(2, Store.readAll("kdtx_branch").size());
    }

    @Test
    void reverseAuditTakesQuantitiesBack() {
        assertTrue(run("audit", 2L).isSuccess());
        assertEquals(new BigDecimal("40.0"), row(1).getBigDecimal("oprtotalinbaseqty"));
        assertEquals(new BigDecimal("40.0"), row(1).getBigDecimal("oprtotalinqty"));
        assertEquals(0, new BigDecimal("20").compareTo(row(0).getBigDecimal("oprtotaloutqty")));
        assertEquals(new BigDecimal("30.0"), row(0).getBigDecimal("oprtotaloutbaseqty"));
        assertEquals("E", row(0).getString("oprstatus"));
    }

    @Test
    void auditRejectsOverTransferAndMixedBackflushSettings() {
        // None of the three may pass: bill 3 exceeds transferred-in minus transferred-out, bill 4
        // exceeds qualified plus concession-accepted minus transferred-out, and bill 5 mixes
        // orders whose transaction types disagree on stopping the audit when backflush fails.
        OperationResult result = run("audit", 3L, 4L, 5L);
        assertFalse(result.isSuccess());
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("[3:转移数量大于“已转入数量-已转出数量”，不允许审核。, "
                + "4:审核失败，“转移数量”须满足条件：转移数量≤已合格数量+已让步接收数量-已转出数量。, "
                + "5:分录中工单的生产事务类型，“倒冲失败终止审核”参数设置不一致。]", messages(result).toString());
        // Row 0 must read D after the rejected audits.
        assertEquals("D", row(0).getString("oprstatus"));
    }
}

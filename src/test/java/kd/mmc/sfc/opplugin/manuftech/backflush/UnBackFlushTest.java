/*
 * Runs the unbackflush operation on transfer bills and plans and checks which pick bills and close
 * records are left. Setup stores plan 100 with row 1001, transfer bill 1 with row 11 on order
 * entry 61001, three pick bills in status C (MP-1 and MP-2 from row 11, MP-3 from row 1001), and
 * one close record for row 11 and entry 61001. The selected rows travel in an option variable
 * whose name depends on the entity: unBackFlushEntryPks for transfer bills and operateOption for
 * plans.
 */
package kd.mmc.sfc.opplugin.manuftech.backflush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class UnBackFlushTest {
    @BeforeEach
    void load() {
        Store.clear();
        Store.load("{\"sfc_manftech\":[{\"id\":100,\"billno\":\"MT-1\",\"oprentryentity\":[{\"id\":1001,\"seq\":1}]}],"
                + "\"sfc_protransferbill\":[{\"id\":1,\"billno\":\"PT-1\",\"outentryentity\":[{\"id\":11,\"seq\":1,\"manufactureentryid\":{\"id\":61001}}]}],"
                + "\"im_mdc_mftproorder\":["
                + "{\"id\":700,\"billno\":\"MP-1\",\"billstatus\":\"C\",\"billentry\":[{\"id\":7001,\"srcbillentryid\":11}]},"
                + "{\"id\":701,\"billno\":\"MP-2\",\"billstatus\":\"C\",\"billentry\":[{\"id\":7011,\"srcbillentryid\":11}]},"
                + "{\"id\":702,\"billno\":\"MP-3\",\"billstatus\":\"C\",\"billentry\":[{\"id\":7021,\"srcbillentryid\":1001}]}],"
                + "\"im_mdc_backflushclose\":[{\"id\":800,\"srcentryid\":11,\"mftorderentryid\":61001}]}");
    }

    /**
     * The variable name is a parameter so that a test can also send the ids under a name the
     * operation does not read.
     */
    private static OperationResult run(String entity, long id, String name, String entryIds) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(name, entryIds);
        return OperationServiceHelper.executeOperate("unbackflush", entity, new Object[] {id}, option);
    }

    @Test
    void transferBillUnBackFlushDeletesItsPickBillsAndCloseRecords() {
        // Reversing transfer row 11 deletes both pick bills sourced from it, leaving only MP-3,
        // and deletes its close record.
        assertTrue(run("sfc_protransferbill", 1L, "unBackFlushEntryPks", "[11]").isSuccess());
        assertEquals(1, Store.readAll("im_mdc_mftproorder").size());
        assertTrue(Store.readAll("im_mdc_backflushclose").isEmpty());
    }

    @Test
    void processRowUnBackFlushDeletesOnlyItsPickBills() {
        // Reversing plan row 1001 deletes only MP-3 and keeps the two pick bills of row 11.
        assertTrue(run("sfc_manftech", 100L, "operateOption", "[1001]").isSuccess());
        assertEquals(2, Store.readAll("im_mdc_mftproorder").size());
        assertEquals(null, Store.read("im_mdc_mftproorder", 702L));
    }

    @Test
    void pickBillThatCannotBeUnauditedFailsNamingTheRowAndKeepsTheBill() {
        DynamicObject pick = Store.read("im_mdc_mftproorder", 702L);
        // A pick bill in status B cannot be unaudited, so the operation fails with a message
        // naming plan MT-1, row 1 and pick bill MP-3, and all three pick bills remain.
        pick.set("billstatus", "B");
        Store.write(pick);
        OperationResult result = run("sfc_manftech", 100L, "operateOption", "[1001]");
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("MT-1的第1行分录反倒冲失败，失败原因：反审核倒冲领料单“编号：MP-3”失败"), result.getMessage());
        assertEquals(3, Store.readAll("im_mdc_mftproorder").size());
    }

    @Test
    void rowsWithoutPickBillsOrNoRowsAreRefused() {
        // Row 999 has no pick bills, so nothing is reversed and the operation is refused.
        OperationResult result = run("sfc_manftech", 100L, "operateOption", "[999]");
        assertFalse(result.isSuccess());
        assertEquals("当前所选数据行都未倒冲，不支持反倒冲。", result.getMessage());
        // Under the name "other" the plan operation finds no selection and asks for rows; row 12
        // of the transfer bill has no pick bills and gets the same refusal as row 999.
        assertEquals("请选择要执行的“工序”数据。", run("sfc_manftech", 100L, "other", "").getMessage());
        assertEquals("当前所选数据行都未倒冲，不支持反倒冲。", run("sfc_protransferbill", 1L, "unBackFlushEntryPks", "[12]").getMessage());
        assertEquals(3, Store.readAll("im_mdc_mftproorder").size());
    }
}

/*
 * Checks save and submit of plans loaded from the manftech-save.json resource: save fills derived
 * fields of the operation rows, the generateManfetch option also links stock rows to plan rows,
 * and validators refuse missing header fields, missing submit fields and unbegun operations
 * without a cost center. The store is reset before each test, so a test's writes with Store.write
 * only affect that test. run passes any number of ids to one operation, and messages lists every
 * error or validation text in the order returned.
 */
package kd.mmc.sfc.opplugin.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ManftechSaveAndSubmitTest {
    @BeforeEach
    void load() throws IOException {
        Store.clear();
        try (InputStream in = getClass().getResourceAsStream("/manftech-save.json"); Scanner s = new Scanner(in, "UTF-8")) {
            Store.load(s.useDelimiter("\\A").next());
        }
    }

    private static OperationResult run(String operation, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, "sfc_manftech", ids, option);
    }

    private static List<String> messages(OperationResult result) {
        List<String> list = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            list.add(info.getMessage());
        }
        return list;
    }

    @Test
    void saveFillsOperationRowsAndWithGenerateManfetchLinksStockRows() {
        OperateOption option = OperateOption.create();
        // The option value is the text "true", not a boolean.
        option.setVariableValue("generateManfetch", "true");
        assertTrue(run("save", option, 105L).isSuccess());
        DynamicObject row = Store.read("sfc_manftech", 105L).getDynamicObjectCollection("oprentryentity").get(1);
        // oprparentnum and oprnonum are integer copies of the text fields oprparent and oprno,
        // here 1 and 20, and the row also copies the header's bill number and order entry 61004.
        assertEquals(1, row.getInt("oprparentnum"));
        assertEquals(20, row.getInt("oprnonum"));
        assertEquals("MT-006", row.getString("entrybillno"));
        assertEquals(61004L, row.getDynamicObject("entrymftentryseq").getPkValue());
        // With generateManfetch the second row points at 1053, and the rows of stock record 652
        // point back at plan rows in their own order, 1053 then 1052.
        assertEquals(1053L, row.get("accountmanfetchid"));
        List<Object> links = new ArrayList<>();
        for (DynamicObject stockRow : Store.read("pom_mftstock", 652L).getDynamicObjectCollection("stockentry")) {
            links.add(stockRow.get("manftechentryid"));
        }
        assertEquals("[1053, 1052]", links.toString());

        // Submit after a successful save moves the plan to status B.
        assertTrue(run("submit", OperateOption.create(), 105L).isSuccess());
        assertEquals("B", Store.read("sfc_manftech", 105L).getString("billstatus"));
    }

    @Test
    void saveReadsPaddedOperationNumbersAndLeavesOnesBeyondIntRangeUnset() {
        DynamicObject plan = Store.read("sfc_manftech", 105L);
        // The padding in " 1 " is trimmed before parsing, so oprparentnum still becomes 1.
        plan.getDynamicObjectCollection("oprentryentity").get(0).set("oprparent", " 1 ");
        // 99999999999 exceeds Integer.MAX_VALUE (2147483647), so it cannot be parsed as int; save
        // still succeeds and oprnonum stays 0.
        plan.getDynamicObjectCollection("oprentryentity").get(1).set("oprno", "99999999999");
        Store.write(plan);
        assertTrue(run("save", OperateOption.create(), 105L).isSuccess());
        DynamicObjectCollection rows = Store.read("sfc_manftech", 105L).getDynamicObjectCollection("oprentryentity");
        assertEquals(1, rows.get(0).getInt("oprparentnum"));
        assertEquals(0, rows.get(1).getInt("oprnonum"));
    }

    @Test
    void planValidatorRejectsMissingHeaderAndSubmitFields() {
        OperationResult result = run("save", OperateOption.create(), 106L);
        assertFalse(result.isSuccess());
        // Bill 106 lacks a bill type, and that is the only message save returns for it.
        assertEquals("[请填写“单据类型”。]", messages(result).toString());

        DynamicObject plan = Store.read("sfc_manftech", 105L);
        // A plan without a plan type still saves in the earlier test's flow, but submit refuses
        // it, so submit checks fields that save does not.
        plan.set("plantype", null);
        Store.write(plan);
        assertEquals("[“计划类型”不能为空。]", messages(run("submit", OperateOption.create(), 105L)).toString());
    }

    @Test
    void costValidatorRejectsUnbegunOperationWithoutCostCenterOnly() {
        OperationResult result = run("save", OperateOption.create(), 107L);
        // The only error is for the second row of bill 107, an unbegun operation without a cost
        // center; its number is quoted as stored, "0020", not as the parsed 20.
        assertEquals("[工序未开工，“成本中心”不能为空（工序序列：1；工序号：0020）。]", messages(result).toString());

        DynamicObject plan = Store.read("sfc_manftech", 107L);
        // Moving that row to status E takes it out of the check, so the same bill then saves.
        plan.getDynamicObjectCollection("oprentryentity").get(1).set("oprstatus", "E");
        Store.write(plan);
        assertTrue(run("save", OperateOption.create(), 107L).isSuccess());
    }
}

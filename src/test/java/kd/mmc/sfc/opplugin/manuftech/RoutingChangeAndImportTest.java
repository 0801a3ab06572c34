/*
 * Saves change bills of entity sfc_xmanftech against plan 100 and imports plan rows, checking the
 * plan's change status, the change log and validation messages. The setup stores orgs 2 and 3,
 * work centre 8101 with required activity 9901, plan 100 in change status A, and two change bills
 * from change: bill 1 has a reason, machining type 1001 and activity quantity 1, bill 2 has no
 * reason, type 1003 and quantity 0. Both bills use operation org 2, the same as their header org
 * 2.
 */
package kd.mmc.sfc.opplugin.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Imports;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class RoutingChangeAndImportTest {
    @BeforeEach
    void load() {
        Store.clear();
        Store.load("{\"bos_org\":[{\"id\":2},{\"id\":3}],"
                + "\"mpdm_workcentre\":[{\"id\":8101,\"activityentity\":[{\"id\":1,\"activity\":{\"id\":9901},\"isrequired\":true}]}],"
                + "\"sfc_manftech\":[{\"id\":100,\"billno\":\"MT-1\",\"billstatus\":\"C\",\"changestatus\":\"A\",\"qty\":10.0,"
                + "\"proentryentity\":[],\"oprentryentity\":[{\"id\":1001,\"oprno\":\"10\",\"oprtotalinqty\":0.0}]}],"
                + "\"sfc_xmanftech\":[" + change(1, "\"reason\":\"r\",", "1001", 2, 1.0) + "," + change(2, "", "1003", 2, 0.0) + "]}");
    }

    private static String change(int id, String reason, String machiningType, int oprOrg, double actQty) {
        // reason is passed as a ready JSON fragment with its trailing comma, or empty to leave the
        // field out; child ids are the bill id with a digit appended, so bill 1 gets sequence row
        // 11, operation row 12 and activity row 13.
        return "{\"id\":" + id + ",\"billno\":\"XM-" + id + "\"," + reason + "\"changedate\":\"2026-12-24\",\"transactiontype\":{\"id\":1},"
                + "\"org\":{\"@\":\"bos_org\",\"id\":2},\"proentryentity\":[{\"id\":" + id + "1,\"processseq\":\"1\",\"processseqname\":\"M\","
                + "\"processseqtype\":\"A\",\"promanftechid\":{\"@\":\"sfc_manftech\",\"id\":100}}],\"oprentryentity\":[{\"id\":" + id + "2,"
                + "\"oprparent\":\"1\",\"oprno\":\"10\",\"oprorg\":{\"@\":\"bos_org\",\"id\":" + oprOrg + "},\"oprworkcenter\":{\"@\":\"mpdm_workcentre\",\"id\":8101},"
                + "\"oprdescription\":\"d\",\"oprctrlstrategy\":{\"id\":1},\"oprunit\":{\"id\":1},\"headunit\":{\"id\":1},\"upperratio\":0.0,"
                + "\"floorratio\":0.0,\"headqty\":1.0,\"operationqty\":1.0,\"machiningtype\":\"" + machiningType + "\",\"inspectiontype\":\"A\","
                + "\"actsubentryentity\":[{\"id\":" + id + "3,\"processstage\":\"A\",\"actactivity\":{\"id\":9901},\"actqty\":" + actQty + ","
                + "\"actunit\":{\"id\":1},\"actstandardformula\":{\"id\":1},\"actstandardformula1\":{\"id\":1}}]}]}";
    }

    private static OperationResult save(Object id, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", "sfc_xmanftech", new Object[] {id}, option);
    }

    @Test
    void savedChangeBillMarksSourcePlanChangedAndLogsUnlessFromAudit() {
        OperateOption fromAudit = OperateOption.create();
        fromAudit.setVariableValue("isFromAudit", "true");
        // Bill 2 fails validation on a plain save, yet saves with isFromAudit, and that save
        // neither marks the plan changed nor writes a change log.
        assertTrue(save(2L, fromAudit).isSuccess());
        assertEquals("A", Store.read("sfc_manftech", 100L).getString("changestatus"));
        assertTrue(Store.readAll("sfc_manftechchangelog").isEmpty());

        // A plain save of the valid bill 1 moves the plan to change status B and writes exactly
        // one log pointing at plan 100 and change bill XM-1.
        assertTrue(save(1L, OperateOption.create()).isSuccess());
        assertEquals("B", Store.read("sfc_manftech", 100L).getString("changestatus"));
        List<DynamicObject> logs = Store.readAll("sfc_manftechchangelog");
        assertEquals(1, logs.size());
        assertEquals(100L, logs.get(0).get("manftechid"));
        assertEquals("XM-1", logs.get(0).getString("xbillno"));
    }

    @Test
    void validatorCollectsEveryErrorOfAChangeBill() {
        OperationResult result = save(2L, OperateOption.create());
        assertFalse(result.isSuccess());
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        // All three problems of bill 2 are reported together in this order: missing reason, an
        // operation org equal to the header org for machining type 1003, and activity row 1 with
        // quantity 0.
        assertEquals("[请填写“变更原因”。, 工序的“加工类型”为“内协加工”（工序序列：1；工序号：10），“加工组织”不能与表头中“生产组织”一致，请修改。, "
                + "工序活动分录第1行“基本数量”须大于0（工序序列：1；工序号：10）。]", messages.toString());
        // The refused save leaves the plan's change status at A.
        assertEquals("A", Store.read("sfc_manftech", 100L).getString("changestatus"));
    }

    @Test
    void importOverwritesOnlyOperationTotalsOfDraftBillsAndRejectsOthers() throws IOException {
        // Loading the save fixture adds plan 105 beside the records from setup.
        try (InputStream in = getClass().getResourceAsStream("/manftech-save.json"); Scanner s = new Scanner(in, "UTF-8")) {
            Store.load(s.useDelimiter("\\A").next());
        }
        List<String> report = Imports.run("sfc_manftech", JSON.parseArray("["
                + "{\"id\":105,\"billstatus\":\"A\",\"qty\":99.0,\"remark\":\"sheet only\",\"oprentryentity\":[{\"id\":1052,\"oprno\":\"99\",\"oprtotalinqty\":8.0}]},"
                + "{\"id\":105,\"billstatus\":\"C\",\"oprentryentity\":[{\"id\":1052,\"oprtotalinqty\":5.0}]},"
                + "{\"id\":105,\"billstatus\":\"A\",\"isinitbill\":false,\"oprentryentity\":[{\"id\":1052,\"oprtotalinqty\":6.0}]}]"));
        // The report lists the import type override and id matching, an error for each of rows 2
        // and 3, and the save of MT-006 from row 1.
        assertEquals("[import type override, match by id (offered [id]), row 2: 不允许导入非暂存状态的单据，请修改后重新导入。, "
                + "row 3: 不允许导入“初始化”为“否”的单据。, saved MT-006]", report.toString());
        DynamicObject plan = Store.read("sfc_manftech", 105L);
        // Only the operation total comes from the sheet: qty stays 30 instead of 99, oprno stays
        // "0010" instead of "99", remark stays null, while oprtotalinqty becomes 8.
        assertEquals(0, new BigDecimal("30").compareTo(plan.getBigDecimal("qty")));
        DynamicObject row = plan.getDynamicObjectCollection("oprentryentity").get(0);
        assertEquals("0010", row.getString("oprno"));
        assertEquals(0, new BigDecimal("8").compareTo(row.getBigDecimal("oprtotalinqty")));
        assertNull(plan.get("remark"));
    }
}

/*
 * Checks and updates of the manufacturing order entries that process route bills come from.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CheckManuOrderUtil {
    /**
     * Sets the task status of the listed order entries (treeentryentity) of orderEntity to
     * status. A "start" action only moves entries forward: an entry whose status is already at
     * or past status keeps it.
     */
    public static void updateManuOrderEntryStatus2(String orderEntity, String manftechEntity, String status, String action,
            Set<Object> orderEntryIds, DynamicObject[] manftechs) {
        if (orderEntryIds.isEmpty()) {
            return;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntity, "id,treeentryentity.taskstatus",
                new QFilter[] {new QFilter("treeentryentity.id", "in", orderEntryIds)});
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                String current = entry.getString("taskstatus");
                if (orderEntryIds.contains(entry.getPkValue())
                        && !("start".equals(action) && current != null && current.compareTo(status) >= 0)) {
                    entry.set("taskstatus", status);
                }
            }
        }
        SaveServiceHelper.update(orders);
    }

    /**
     * Checks a production order entry (a row of QueryOrderUtil.getOrderByEntryId) before the
     * operation opName on a bill: "checkTaskStatus" rejects a finished (F) or closed (G) entry,
     * "checkBizStatus" one whose business status is not normal (A). The message is empty when the
     * entry passes or is missing.
     */
    public static StringBuffer checkManuOrderEntryStatus(String check, String billno, String opName, Map<String, Object> order, String orderType) {
        StringBuffer error = new StringBuffer();
        if (order == null) {
            return error;
        }
        Object taskStatus = order.get("treeentryentity.taskstatus");
        if ("checkTaskStatus".equals(check) && ("F".equals(taskStatus) || "G".equals(taskStatus))) {
            error.append(String.format(ResManager.loadKDString("%1$s工单已完工或关闭，工序计划（%2$s）不允许%3$s（工单编号：%4$s；工单行号：%5$s）。",
                    "CheckManuOrderUtil_0", "mmc-sfc-opplugin", new Object[0]), orderType, billno, opName, order.get("billno"), order.get("treeentryentity.seq")));
        } else if ("checkBizStatus".equals(check) && !"A".equals(order.get("treeentryentity.bizstatus"))) {
            error.append(String.format(ResManager.loadKDString("%1$s工单业务状态不为“正常”，工序计划（%2$s）不允许%3$s（工单编号：%4$s；工单行号：%5$s）。",
                    "CheckManuOrderUtil_1", "mmc-sfc-opplugin", new Object[0]), orderType, billno, opName, order.get("billno"), order.get("treeentryentity.seq")));
        }
        return error;
    }
}

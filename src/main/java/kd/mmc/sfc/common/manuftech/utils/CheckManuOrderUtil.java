/*
 * Checks and updates of the manufacturing order entries that process route bills come from.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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
}

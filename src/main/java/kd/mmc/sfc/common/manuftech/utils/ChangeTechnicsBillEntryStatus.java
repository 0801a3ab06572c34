/*
 * Status changes of process plan operation rows (oprentryentity). Operation status runs A
 * (created), B (planned), C (confirmed), D (released), E (started), F (finished), G (closed).
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChangeTechnicsBillEntryStatus {
    /**
     * Changes the listed rows of the bills: a cancel operation marks them invalid (oprinvalid) and
     * its reverse valid again; any other operation sets status, which for a reverse operation
     * ("row_un...") is the status it goes back to ("row_unrelease" with D leaves rows released).
     * The bills are saved.
     */
    public static void changeEntryStatus2(String status, boolean isCancel, String operateKey, Set<Long> entryIds, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("oprentryentity")) {
                if (!entryIds.contains(row.getLong("id"))) {
                    continue;
                }
                if (isCancel || "row_uncancel".equals(operateKey)) {
                    row.set("oprinvalid", isCancel);
                } else {
                    row.set("oprstatus", status);
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}

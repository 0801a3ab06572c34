/*
 * Stand-in for the host platform's BFTrackerServiceHelper: which rows of a bill have rows of
 * other bills made from them. A stored entry row of any bill links down from a source row when
 * its "srcbillentryid" is that row's id.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;

public class BFTrackerServiceHelper {
    /**
     * Only entryId is used: the answer is true if any stored row of any bill names it as its
     * srcbillentryid, whereas the platform checks its own link records for that bill and entry.
     */
    public static boolean isPush(String entityName, String entryKey, Long billId, Long entryId) {
        return linkedRowIds().contains(entryId);
    }

    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityName, Long[] billIds, OperateOption option) {
        Set<Long> linked = linkedRowIds();
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (Long billId : Arrays.asList(billIds)) {
            DynamicObject bill = Store.read(entityName, billId);
            for (Object value : bill == null ? new ArrayList<>() : bill.getValues().values()) {
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        if (linked.contains(row.getLong("id"))) {
                            nodes.add(new BFRowLinkDownNode(new BFRowId(billId, row.getLong("id"))));
                        }
                    }
                }
            }
        }
        return nodes;
    }

    private static Set<Long> linkedRowIds() {
        Set<Long> ids = new HashSet<>();
        for (String entity : Store.entities()) {
            for (DynamicObject bill : Store.readAll(entity)) {
                for (Object value : bill.getValues().values()) {
                    if (value instanceof DynamicObjectCollection) {
                        for (DynamicObject row : (DynamicObjectCollection) value) {
                            if (row.get("srcbillentryid") != null) {
                                ids.add(row.getLong("srcbillentryid"));
                            }
                        }
                    }
                }
            }
        }
        return ids;
    }
}

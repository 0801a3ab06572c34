/*
 * Replacement for the sibling application's IMftOrderService, reached through
 * DispatchServiceHelper: the quantity used on production order entries, recalculated from the
 * store's data as the completed base quantity of the audited process reports on each entry
 * (treeentryentity "useqty").
 */
package host.services;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class IMftOrderService {
    private IMftOrderService() {
    }

    public static void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIds, String orderEntity) {
        Map<Long, BigDecimal> used = new HashMap<>();
        for (Long id : orderEntryIds) {
            used.put(id, BigDecimal.ZERO);
        }
        QFilter filter = new QFilter("sumentry.manufactureentryid", "in", orderEntryIds).and(new QFilter("billstatus", "=", "C"));
        for (Map<String, Object> row : Store.query("sfc_processreportbill", "sumentry.manufactureentryid entryid,sumentry.completbaseqty qty",
                new QFilter[] {filter}, null)) {
            if (row.get("qty") != null) {
                used.merge(((Number) row.get("entryid")).longValue(), new BigDecimal(row.get("qty").toString()), BigDecimal::add);
            }
        }
        for (Map<String, Object> row : Store.query(orderEntity, "id", new QFilter[] {new QFilter("treeentryentity.id", "in", orderEntryIds)}, null)) {
            DynamicObject order = Store.read(orderEntity, row.get("id"));
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                if (used.containsKey(entry.getLong("id"))) {
                    entry.set("useqty", used.get(entry.getLong("id")));
                }
            }
            Store.write(order);
        }
    }
}

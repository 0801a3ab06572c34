/*
 * Replacement for the sibling application's ManTechRemainQtyHelper: the base quantity that the
 * process plans (sfc_manftech) of a production order entry still carry at each operation, keyed
 * "orderEntryId,processSequence,operationNumber": the plans' base quantities summed over their
 * operation rows that are not invalid. Cached values are shared by all instances.
 */
package kd.bd.mpdm.common.manuftech;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ManTechRemainQtyHelper {
    private static final Map<Long, Map<String, BigDecimal>> CACHE = new ConcurrentHashMap<>();

    public void cacheRemainBaseQtyByOrderMap(Set<Long> orderEntryIds) {
        CACHE.putAll(load(orderEntryIds));
    }

    public Map<String, BigDecimal> queryRemainBaseQtyByOrderMap(Set<Long> orderEntryIds) {
        Set<Long> missing = new HashSet<>(orderEntryIds);
        missing.removeAll(CACHE.keySet());
        Map<Long, Map<String, BigDecimal>> loaded = missing.isEmpty() ? new HashMap<>() : load(missing);
        Map<String, BigDecimal> result = new HashMap<>();
        for (Long id : orderEntryIds) {
            result.putAll(CACHE.containsKey(id) ? CACHE.get(id) : loaded.getOrDefault(id, new HashMap<>()));
        }
        return result;
    }

    private static Map<Long, Map<String, BigDecimal>> load(Set<Long> orderEntryIds) {
        Map<Long, Map<String, BigDecimal>> byEntry = new HashMap<>();
        for (Long id : orderEntryIds) {
            byEntry.put(id, new HashMap<>());
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("remainBaseQty", "sfc_manftech",
                "mftentryseq,baseqty,oprentryentity.oprparent oprparent,oprentryentity.oprno oprno,oprentryentity.oprinvalid oprinvalid",
                new QFilter[] {new QFilter("mftentryseq", "in", orderEntryIds)}, null)) {
            for (Row row : ds) {
                if (row.get("oprno") == null || Boolean.TRUE.equals(row.getBoolean("oprinvalid")) || row.getBigDecimal("baseqty") == null) {
                    continue;
                }
                Long entryId = row.getLong("mftentryseq");
                byEntry.get(entryId).merge(entryId + "," + row.getString("oprparent") + "," + row.getString("oprno"), row.getBigDecimal("baseqty"), BigDecimal::add);
            }
        }
        return byEntry;
    }
}

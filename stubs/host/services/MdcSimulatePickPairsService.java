/*
 * Replacement for the inventory application's MdcSimulatePickPairsService, reached through
 * DispatchServiceHelper: for each replacement group of the production stock lists (pom_mftstock)
 * of the given order entries, the sets that the material issued so far makes. A component's sets
 * are its issued quantity (issued - rejected + fed) over what one unit of the order entry needs
 * (demand / order entry base quantity); components of one priority pair up (the fewest sets
 * count), and the priorities of a group replace each other (their sets add up). Keys are
 * "orderEntryId_processSequence_operationNumber-0<plan id>[-<group id>]".
 */
package host.services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.orm.query.QFilter;

public final class MdcSimulatePickPairsService {
    private MdcSimulatePickPairsService() {
    }

    public static Map<String, BigDecimal> simulatePickPairsWithOprKey(Set<String> orderIds, Set<String> orderEntryIds, String pickType,
            Map<String, Object> params) {
        Map<String, BigDecimal> entryBaseQty = new HashMap<>();
        for (Map<String, Object> row : Store.query("pom_mftorder", "treeentryentity.id entryid,treeentryentity.baseqty baseqty",
                new QFilter[] {new QFilter("treeentryentity.id", "in", orderEntryIds)}, null)) {
            entryBaseQty.put(String.valueOf(row.get("entryid")), number(row.get("baseqty")));
        }
        Map<String, Map<Object, BigDecimal>> groups = new HashMap<>();
        for (Map<String, Object> row : Store.query("pom_mftstock", "orderentryid.id entryid,stockentry.processseq processseq,stockentry.oprno oprno,"
                + "stockentry.replaceplan plan,stockentry.newreplacegroupid groupid,stockentry.priority priority,stockentry.actissueqty actissueqty,"
                + "stockentry.rejectedqty rejectedqty,stockentry.feedingqty feedingqty,stockentry.demandqty demandqty",
                new QFilter[] {new QFilter("orderentryid.id", "in", orderEntryIds)}, null)) {
            Object plan = row.get("plan");
            Object group = row.get("groupid");
            boolean hasPlan = plan != null && number(plan).signum() != 0;
            boolean hasGroup = group != null && !group.toString().isEmpty();
            BigDecimal baseQty = entryBaseQty.get(String.valueOf(row.get("entryid")));
            if (!hasPlan && !hasGroup || baseQty == null || baseQty.signum() == 0 || number(row.get("demandqty")).signum() == 0) {
                continue;
            }
            String key = row.get("entryid") + "_" + (row.get("processseq") == null ? "" : row.get("processseq")) + "_" + row.get("oprno")
                    + "-0" + (hasPlan ? plan : "") + (hasGroup ? "-" + group : "");
            BigDecimal issued = number(row.get("actissueqty")).subtract(number(row.get("rejectedqty"))).add(number(row.get("feedingqty")));
            BigDecimal sets = issued.multiply(baseQty).divide(number(row.get("demandqty")), 10, RoundingMode.DOWN);
            groups.computeIfAbsent(key, k -> new HashMap<>()).merge(String.valueOf(row.get("priority")), sets, BigDecimal::min);
        }
        Map<String, BigDecimal> result = new HashMap<>();
        groups.forEach((key, byPriority) -> result.put(key,
                byPriority.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add).stripTrailingZeros()));
        return result;
    }

    private static BigDecimal number(Object v) {
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }
}

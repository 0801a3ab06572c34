/*
 * Replacement for the sibling application's AutoDirectSendUtils: auto direct send rules (records
 * of mpdm_autodirectsendrule: org, billtype, enable) and whether a report row is sent directly
 * (its production order entry is marked directsend).
 */
package kd.bd.mpdm.common.directsend;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AutoDirectSendUtils {
    private AutoDirectSendUtils() {
    }

    /** The enabled rule of each organisation for the bill type, by organisation id. */
    public static Map<Long, Long> getOrgIdAndRuleId(String entityName, Set<Long> orgIds) {
        Map<Long, Long> rules = new HashMap<>();
        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("billtype", "=", entityName)).and(new QFilter("enable", "=", true));
        try (DataSet ds = QueryServiceHelper.queryDataSet("directSendRule", "mpdm_autodirectsendrule", "id,org", new QFilter[] {filter}, null)) {
            for (Row row : ds) {
                rules.putIfAbsent(row.getLong("org"), row.getLong("id"));
            }
        }
        return rules;
    }

    public static boolean isNeedDirectSend(DynamicObject entry, String entityName) {
        return entry.getBoolean("manufactureentryid.directsend");
    }
}

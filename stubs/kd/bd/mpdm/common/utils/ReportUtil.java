/*
 * Replacement for the sibling application's ReportUtil: the process reports that report on
 * process plan operation rows, report bill id to the operation row id (as text) it reports on.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ReportUtil {
    private ReportUtil() {
    }

    public static Map<Long, String> getProcessReportByOprEntryId(Set<String> oprEntryIds, String reportEntity) {
        Map<Long, String> reports = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(reportEntity, "id,sumentry.oprentryid oprentryid",
                new QFilter[] {new QFilter("sumentry.oprentryid", "in", oprEntryIds)})) {
            reports.put(row.getLong("id"), row.getString("oprentryid"));
        }
        return reports;
    }
}

/*
 * Report activity rows (repsubentryentity) of converted process reports: each summary row
 * without them gets one row per activity (actsubentryentity) of its source operation, the
 * activity's quantity per unit times the row's completed base quantity as the actual quantity.
 */
package kd.mmc.sfc.business.manuftech;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WriteRepSubentryBOTPHelper {
    /**
     * The first pass collects the oprentryid of every summary row of every report, so one load
     * fetches all the source operation rows with their activities. The second pass fills the
     * summary rows from that map.
     */
    public static void writeRepSubentry(ExtendedDataEntity[] reports, String sourceEntity) {
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity report : reports) {
            for (DynamicObject row : report.getDataEntity().getDynamicObjectCollection("sumentry")) {
                oprEntryIds.add(row.getLong("oprentryid"));
            }
        }
        Map<Long, DynamicObject> oprRows = new HashMap<>(16);
        for (DynamicObject plan : BusinessDataServiceHelper.load(sourceEntity, "oprentryentity.actsubentryentity",
                new QFilter[] {new QFilter("oprentryentity.id", "in", oprEntryIds)})) {
            for (DynamicObject oprRow : plan.getDynamicObjectCollection("oprentryentity")) {
                // The key is the operation row id, the same value that summary rows hold in
                // oprentryid.
                oprRows.put(oprRow.getLong("id"), oprRow);
            }
        }
        for (ExtendedDataEntity report : reports) {
            for (DynamicObject row : report.getDataEntity().getDynamicObjectCollection("sumentry")) {
                DynamicObjectCollection repRows = row.getDynamicObjectCollection("repsubentryentity");
                DynamicObject oprRow = oprRows.get(row.getLong("oprentryid"));
                // A row that already has activity rows is left as it is, so running this again
                // adds no duplicates. A row whose operation row was not loaded gets no activity
                // rows.
                if (!repRows.isEmpty() || oprRow == null) {
                    continue;
                }
                for (DynamicObject activity : oprRow.getDynamicObjectCollection("actsubentryentity")) {
                    DynamicObject repRow = repRows.addNew();
                    // seq is the row's 1-based position: after addNew on an empty collection the
                    // size is 1, then 2 for the next activity.
                    repRow.set("seq", repRows.size());
                    repRow.set("repactivity", activity.get("actactivity"));
                    repRow.set("represources", activity.get("actresource"));
                    repRow.set("repbaseqty", activity.getBigDecimal("actqty"));
                    // Example: an activity with actqty 0.5, on a summary row with completbaseqty
                    // 20, gets repbaseqty 0.5 and repactualqty 10.
                    repRow.set("repactualqty", activity.getBigDecimal("actqty").multiply(row.getBigDecimal("completbaseqty")));
                }
            }
        }
    }
}

/*
 * The change log of process plans: one sfc_manftechchangelog record per process plan that a saved
 * routing change bill changes, naming the change bill, its reason and change date.
 */
package kd.mmc.sfc.business.manuftech;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SFCXManfteLogHelper {
    private static final String LOG_ENTITY = "sfc_manftechchangelog";

    /**
     * For each bill, gathers the distinct plan ids named by its proentryentity rows and writes one
     * log per id. promanftechid may hold the plan object or its bare id, so both are reduced to an
     * id, and a null or Long zero id is skipped. The set is rebuilt per bill: two rows of one bill
     * on plan 501 give one log, but two bills that both change 501 give two.
     */
    public static void recordLog(DynamicObject[] bills) {
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Set<Object> plans = new LinkedHashSet<>();
            for (DynamicObject proEntry : bill.getDynamicObjectCollection("proentryentity")) {
                Object plan = proEntry.get("promanftechid");
                Object planId = plan instanceof DynamicObject ? ((DynamicObject) plan).getPkValue() : plan;
                if (planId != null && !Long.valueOf(0L).equals(planId)) {
                    plans.add(planId);
                }
            }
            for (Object planId : plans) {
                DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType(LOG_ENTITY));
                log.set("manftechid", planId);
                log.set("xmanftechid", bill.getPkValue());
                log.set("xbillno", bill.getString("billno"));
                log.set("reason", bill.getString("reason"));
                log.set("changedate", bill.getDate("changedate"));
                log.set("logtime", new Date());
                logs.add(log);
            }
        }
        // The logs of all bills go through a single save call, which gets an empty array when no
        // plan id was found.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}

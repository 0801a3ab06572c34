/*
 * Organisation relations of shop-floor bills: the quality organisation that inspects for a
 * production organisation, its bos_org record's "qualityorg", the production organisation itself
 * when it names none.
 */
package kd.mmc.sfc.business.manuftech;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {
    /** The quality organisation of org; orgIds are the production organisations of the whole batch. */
    public static DynamicObject getQcOrgByProduceOrg(Set<Long> orgIds, DynamicObject org) {
        if (org == null) {
            return null;
        }
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(), "bos_org");
        DynamicObject produceOrg = orgs.get(org.getPkValue());
        DynamicObject qualityOrg = produceOrg == null ? null : produceOrg.getDynamicObject("qualityorg");
        return qualityOrg != null ? qualityOrg : org;
    }
}

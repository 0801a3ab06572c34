/*
 * Replacement for the sibling application's AcctOrgCloseDateUtil: the accounting organisation of
 * an organisation (itself when it is one, else the nearest one above it) and that organisation's
 * close date, read from its bos_org record ("closedate").
 */
package kd.bd.mpdm.common.utils;

import java.util.Date;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class AcctOrgCloseDateUtil {
    private AcctOrgCloseDateUtil() {
    }

    public static Date getAcctOrgCloseDate(Long orgId) {
        DynamicObject acctOrg = acctOrg(orgId);
        return acctOrg == null ? null : acctOrg.getDate("closedate");
    }

    public static String getAcctOrgName(Long orgId) {
        DynamicObject acctOrg = acctOrg(orgId);
        return acctOrg == null ? null : acctOrg.getString("name");
    }

    private static DynamicObject acctOrg(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name,closedate,fisaccounting");
        if (org == null || org.getBoolean("fisaccounting")) {
            return org;
        }
        List<Object> owners = MPDMMftGenStocksUtils.getOwners(orgId);
        return owners.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(owners.get(0), "bos_org", "name,closedate");
    }
}

/*
 * Replacement for the sibling application's AcctOrgUtil: the accounting organisation above a
 * manufacturing organisation, found among its superior organisations.
 */
package kd.bd.mpdm.common.utils;

import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;

public final class AcctOrgUtil {
    private AcctOrgUtil() {
    }

    /** The accounting organisation's id, or 0 when there is none. */
    public static Long getAcctOrgByMftOrg(Long orgId) {
        List<Object> owners = MPDMMftGenStocksUtils.getOwners(orgId);
        return owners.isEmpty() ? 0L : ((Number) owners.get(0)).longValue();
    }
}

/*
 * Replacement for the sibling application's MPDMMftGenStocksUtils: the owners of the stock that
 * an organisation takes in, found among its superior organisations (bos_org "parent").
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class MPDMMftGenStocksUtils {
    private MPDMMftGenStocksUtils() {
    }

    /** The nearest accounting organisation above orgId, or none. */
    public static List<Object> getOwners(Long orgId) {
        List<Object> owners = new ArrayList<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "parent");
        for (int depth = 0; org != null && org.getDynamicObject("parent") != null && depth < 20; depth++) {
            org = BusinessDataServiceHelper.loadSingleFromCache(org.getDynamicObject("parent").getPkValue(), "bos_org", "parent,fisaccounting");
            if (org != null && org.getBoolean("fisaccounting")) {
                owners.add(org.getPkValue());
                break;
            }
        }
        return owners;
    }
}

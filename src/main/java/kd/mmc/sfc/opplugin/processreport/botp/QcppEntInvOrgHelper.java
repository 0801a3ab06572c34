/*
 * Fills the entinvorg field of converted entries from the inwardept of their linked manufacturing
 * order entries. A first pass collects order bill numbers and entry ids from the entries that
 * still lack an organization. One query then maps each order entry id to an organization id, and
 * the organizations are loaded from the cache. A second pass writes them back. Callers pass in the
 * entry collection name and the two field names that hold the order link.
 */
package kd.mmc.sfc.opplugin.processreport.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class QcppEntInvOrgHelper {

    public static void setEntInvOrg(ExtendedDataEntity[] entities, String entryKey, String orderBillNoKey, String orderEntryIdKey) {
        Set<String> pomOrderNos = new HashSet<>(16);
        Set<Long> pomOrderEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity entity : entities) {
            DynamicObjectCollection entryDycs = entity.getDataEntity().getDynamicObjectCollection(entryKey);
            for (DynamicObject entryDyc : entryDycs) {
                String pomOrderNo = entryDyc.getString(orderBillNoKey);
                long pomOrderEntId = entryDyc.getLong(orderEntryIdKey);
                Object entInvOrgObj = entryDyc.get("entinvorg");
                boolean hasInvOrg = (entInvOrgObj instanceof DynamicObject);
                // An entry is left out of the query if it has no bill number, has no entry id, or
                // already holds an organization.
                if (StringUtils.isEmpty(pomOrderNo) || pomOrderEntId == 0 || hasInvOrg) {
                    continue;
                }
                pomOrderNos.add(pomOrderNo);
                pomOrderEntryIds.add(pomOrderEntId);
            }
        }

        // When nothing needs looking up, no query runs and no entry is changed.
        if (pomOrderEntryIds.isEmpty()) {
            return;
        }

        Map<Long, Long> orderEntIdInvOrgIdMap = new HashMap<>(8);
        // Both conditions must hold together: an order entry matches only if its own id was
        // collected and its bill number is among the collected numbers.
        QFilter billF = new QFilter("billno", "in", pomOrderNos);
        billF.and("treeentryentity.id", "in", pomOrderEntryIds);
        try (DataSet orderDs = QueryServiceHelper.queryDataSet("QcppEntInvOrgHelper","pom_mftorder",
            "treeentryentity.id orderentryid,treeentryentity.inwardept inwardept", new QFilter[]{billF}, null)) {
            for (Row row : orderDs) {
                Long orderEntryId = row.getLong("orderentryid");
                Long invOrgId = row.getLong("inwardept");
                orderEntIdInvOrgIdMap.put(orderEntryId, invOrgId);
            }
        }

        // The result is keyed by organization id and is looked up below with the Long taken from
        // the map.
        Map<Object, DynamicObject> orgIdOrgDycMap = BusinessDataServiceHelper.loadFromCache(orderEntIdInvOrgIdMap.values().toArray(), "bos_org");

        for (ExtendedDataEntity entity : entities) {
            DynamicObjectCollection entryDycs = entity.getDataEntity().getDynamicObjectCollection(entryKey);
            for (DynamicObject entryDyc : entryDycs) {
                long pomOrderEntId = entryDyc.getLong(orderEntryIdKey);
                if (pomOrderEntId == 0) {
                    continue;
                }
                // 已有库存组织的分录不覆盖
                if (entryDyc.get("entinvorg") instanceof DynamicObject) {
                    continue;
                }
                Long curInvOrgId = orderEntIdInvOrgIdMap.get(pomOrderEntId);
                // An entry whose order entry the query did not return is looked up under 0, so it
                // is set to whatever the loaded map holds for that key.
                curInvOrgId = curInvOrgId == null ? 0L : curInvOrgId;
                DynamicObject orgDyc = orgIdOrgDycMap.get(curInvOrgId);
                entryDyc.set("entinvorg", orgDyc);

            }

        }
    }
}

/*
 * Process plan (sfc_manftech) work that follows its operations: the stock lists and production
 * order entries it draws on, the outsourcing orders of its outsourced operations, and the bills
 * made from its operation rows.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ManuftechUtil {
    private static final String OM_ORDER = "om_mftorder";

    /**
     * Refreshes the available quantity of the stock list rows (pom_mftstock) of the bills'
     * production order entries: what has been issued, less what was rejected, plus what was fed.
     */
    public static void updateMftStock(DynamicObject[] bills) {
        Set<Object> orderEntryIds = orderEntryIds(bills);
        if (orderEntryIds.isEmpty()) {
            return;
        }
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock", "id,stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty",
                new QFilter[] {new QFilter("orderentryid", "in", orderEntryIds)});
        for (DynamicObject stock : stocks) {
            for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                row.set("availableqty", row.getBigDecimal("actissueqty").subtract(row.getBigDecimal("rejectedqty")).add(row.getBigDecimal("feedingqty")));
            }
        }
        SaveServiceHelper.update(stocks);
    }

    /** Moves the production order entries of bills with a started operation on to started (E). */
    public static void updateSFCManuftech(DynamicObject[] bills) {
        List<DynamicObject> started = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("oprentryentity")) {
                String status = row.getString("oprstatus");
                if (!row.getBoolean("oprinvalid") && status != null && status.compareTo("E") >= 0) {
                    started.add(bill);
                    break;
                }
            }
        }
        DynamicObject[] startedBills = started.toArray(new DynamicObject[0]);
        CheckManuOrderUtil.updateManuOrderEntryStatus2("pom_mftorder", "sfc_manftech", "E", "start", orderEntryIds(startedBills), startedBills);
    }

    /**
     * Pushes the listed rows of the bills' entry into outsourcing orders (om_mftorder) and saves
     * them in the given status.
     */
    public static void autoPushOmApply(DynamicObject[] bills, String status, String entryKey, Set<Object> entryIds) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber(OM_ORDER);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (entryIds.contains(row.getPkValue())) {
                    ListSelectedRow selected = new ListSelectedRow(bill.getPkValue());
                    selected.setEntryEntityKey(entryKey);
                    selected.setEntryPrimaryKeyValue(row.getPkValue());
                    pushArgs.getSelectedRows().add(selected);
                }
            }
        }
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (!result.isSuccess()) {
            return;
        }
        List<DynamicObject> orders = result.loadTargetDataObjects(BusinessDataReader::loadRefence, EntityMetadataCache.getDataEntityType(OM_ORDER));
        for (DynamicObject order : orders) {
            order.set("billstatus", status);
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
    }

    /** The out entries of audited transfer bills that transfer out of the listed operation rows: entry id to operation row id. */
    public static Map<Long, Long> getProTransferBillByOprEntryId(Set<Long> oprEntryIds, String transferEntity) {
        Map<Long, Long> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(transferEntity, "outentryentity.id entryid,outentryentity.outprocessid oprentryid",
                new QFilter[] {new QFilter("outentryentity.outprocessid", "in", oprEntryIds), new QFilter("billstatus", "=", "C")})) {
            map.put(row.getLong("entryid"), row.getLong("oprentryid"));
        }
        return map;
    }

    /** The entries of production orders made for the listed operation rows ("oprentryid"): entry id to operation row id. */
    public static Map<Long, Long> getEntrustedOrderByOprEntryId(Set<Long> oprEntryIds, String orderEntity) {
        Map<Long, Long> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(orderEntity, "treeentryentity.id entryid,treeentryentity.oprentryid oprentryid",
                new QFilter[] {new QFilter("treeentryentity.oprentryid", "in", oprEntryIds)})) {
            map.put(row.getLong("entryid"), row.getLong("oprentryid"));
        }
        return map;
    }

    private static Set<Object> orderEntryIds(DynamicObject[] bills) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject bill : bills) {
            if (bill.getDynamicObject("mftentryseq") != null) {
                ids.add(bill.getDynamicObject("mftentryseq").getPkValue());
            }
        }
        return ids;
    }
}

/*
 * Runs inside the operation transaction when a process report bill is submitted, audited or
 * unaudited, and keeps the routing documents (sfc_manftech or sfc_mromanuftech) and the report's
 * own inbound sub-rows in step. beginOperationTransaction gathers order, order entry and operation
 * entry ids from every sumentry row and loads the routing documents once. audit and unAudit then
 * change those same in-memory documents, and the caller saves them. On submit or audit, report
 * sub-rows are copied onto the matching routing operation entry and subentryentity1 is rebuilt
 * with a main-product row and one row per other-product row. SN relation records are then cloned
 * and SN main files marked occupied. Unaudit removes the copied rows and deletes the SN relations.
 */
package kd.mmc.sfc.opplugin.processreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ProcessReportBeginOp extends AbstractOperationServicePlugIn {
    /**
     * Property list for loading sbs_billsnrelation_mmc records in copySNInstorage; the entryentity
     * fields are needed because each SN entry is cloned and its snnumber feeds the occupancy
     * updates.
     */
    private static final String SELECT = "id,billtype,entrykey,billid,entryid,srcbilltype,srcentrykey,srcbillid,srcentryid,srcisreq,srcisoccupymove,srcinvflu, \nentryentity.id,entryentity.snnumber,entryentity.snmainfileid,entryentity.invorg,entryentity.handlestatus,entryentity.inspecttype";
    private static Log logger = LogFactory.getLog(ProcessReportBeginOp.class);
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    /**
     * Adds sumentry fields to the load so beginOperationTransaction can read manufactureid,
     * oprentryid, manufactureentryid and mroorderentryid; matertype and bookdate are also loaded
     * for the operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("manufactureid");
        e.getFieldKeys().add("oprentryid");
        e.getFieldKeys().add("manufactureentryid");
        e.getFieldKeys().add("mroorderentryid");
        e.getFieldKeys().add("matertype");
        e.getFieldKeys().add("bookdate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The operation key picks the branch below. A key other than submit, audit or unaudit
        // leaves everything untouched apart from handing the bills back, and a null key makes the
        // String switch throw NullPointerException.
        String operateKey = this.getOption().getVariableValue("operatekey");
        DynamicObject[] bills = e.getDataEntities();
        // Sets remove duplicates, so a routing or order shared by several rows or bills is loaded
        // only once.
        Set<Long> orderIds = new HashSet<>(16);
        Set<Long> oprEntryIds = new HashSet<>(16);
        Set<Long> orderEntryIds = new HashSet<>(16);
        Set<Long> mroOrderEntryIds = new HashSet<>(16);
        for (DynamicObject reportbill : bills) {
            DynamicObjectCollection sumEntries = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumEntry : sumEntries) {
                DynamicObjectCollection otherProducts = sumEntry.getDynamicObjectCollection("otherproductentity");
                // Source order entry ids of other-product rows go into the same set as the order
                // ids, so the single order query also returns the data that the two-argument
                // rewriteInstorage looks up by srcorderentryid2; blank ids are filtered out before
                // getLong.
                orderIds.addAll(otherProducts.stream()
                        .filter(x -> StringUtils.isNotBlank(x.getString("srcorderentryid2")))
                        .map(x -> x.getLong("srcorderentryid2")).collect(Collectors.toSet()));
                orderIds.add(sumEntry.getLong("manufactureid"));
                oprEntryIds.add(sumEntry.getLong("oprentryid"));
                // The manufacture and MRO entry references are optional, so each is added only
                // when set; which of the two sets is non-empty decides the entity pair below.
                if (sumEntry.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(sumEntry.getDynamicObject("manufactureentryid").getLong("id"));
                }
                if (sumEntry.getDynamicObject("mroorderentryid") != null) {
                    mroOrderEntryIds.add(sumEntry.getDynamicObject("mroorderentryid").getLong("id"));
                }
            }
        }
        // A manufacture order entry takes priority: if any row across all bills has one, the whole
        // batch is treated as manufacture orders even when other rows carry MRO entries. When
        // neither kind is present, both names stay unassigned.
        String orderEntity = "";
        String fetchEntity = "";
        if (CollectionUtils.isNotEmpty(orderEntryIds)) {
            orderEntity = "pom_mftorder";
            fetchEntity = "sfc_manftech";
        } else if (CollectionUtils.isNotEmpty(mroOrderEntryIds)) {
            orderEntity = "pom_mroorder";
            fetchEntity = "sfc_mromanuftech";
        }
        // Loaded once for all bills and passed by reference to audit or unAudit, which add or
        // remove repsubentryentity rows in place; the save calls below persist those in-memory
        // changes.
        DynamicObject[] manftechByEntryIds = getManftechByEntryIds(oprEntryIds, fetchEntity);
        switch (operateKey) {
            case "submit":
            case "audit":
                // Order data is fetched only on the audit path, because only rewriteInstorage
                // needs warehouse, unit and owner data from the order entries.
                Map<Long, Map<String, Object>> orderByEntryId = QueryOrderUtil.getOrderById(orderIds, orderEntity);
                audit(bills, manftechByEntryIds, orderByEntryId, fetchEntity);
                SaveServiceHelper.save(manftechByEntryIds);
                break;
            case "unaudit":
                unAudit(bills, manftechByEntryIds, fetchEntity);
                SaveServiceHelper.save(manftechByEntryIds);
                break;
        }
        // The same bill array is handed back; its subentryentity1 collections were rebuilt or
        // cleared in place, so those changes go out with the bills themselves.
        e.setDataEntities(bills);
    }

    /**
     * For each sumentry row it copies report sub-rows to the routing unless the bill is marked
     * ischargeoff. It then rebuilds subentryentity1 from the routing operation entry whose key
     * equals the row's oprentryid. SN copying runs last, because it needs the ids of the newly
     * built sub-rows.
     */
    private void audit(DynamicObject[] bills, DynamicObject[] manftechByEntryIds, Map<Long, Map<String, Object>> orderByEntryId, String fetchEntity) {
        for (DynamicObject reportbill : bills) {
            DynamicObjectCollection sumEntries = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumEntry : sumEntries) {
                if (!reportbill.getBoolean("ischargeoff")) {
                    rewriteRep(sumEntry, true, manftechByEntryIds, fetchEntity);
                }
                // Clearing before rebuilding means a repeated submit or audit replaces the inbound
                // rows instead of adding duplicates; a row with no matching operation entry ends
                // up with none.
                sumEntry.getDynamicObjectCollection("subentryentity1").clear();
                for (DynamicObject manftechByEntryId : manftechByEntryIds) {
                    DynamicObjectCollection manftechentrys = manftechByEntryId.getDynamicObjectCollection("oprentryentity");
                    for (DynamicObject manftechentry : manftechentrys) {
                        // The primary key is compared as a string because oprentryid is read with
                        // getString.
                        if(manftechentry.getPkValue().toString().equals(sumEntry.getString("oprentryid"))) {
                            // The main-product row is added first with seq 1, then the
                            // other-product rows with seq starting at 2.
                            rewriteInstorage(sumEntry, orderByEntryId, OprUnitHelper.getManftechMap(manftechByEntryId, manftechentry));
                            rewriteInstorage(sumEntry, orderByEntryId);
                        }
                    }
                }
            }
        }
        copySNInstorage(bills);
    }

    /**
     * Reverses audit. For bills that are not charge-off it removes copied report rows from the
     * routing, records the ids of every subentryentity1 row per bill id, clears those rows, and
     * then deletes the SN relation records that point at them.
     */
    private void unAudit(DynamicObject[] bills, DynamicObject[] manftechByEntryIds, String fetchEntity) {
        Map<Long, List<Long>> snInfo = new HashMap<>();
        for (DynamicObject reportbill : bills) {
            DynamicObjectCollection sumEntries = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumEntry : sumEntries) {
                if (!reportbill.getBoolean("ischargeoff")) {
                    rewriteRep(sumEntry, false, manftechByEntryIds, fetchEntity);
                }
                DynamicObjectCollection inboundRows = sumEntry.getDynamicObjectCollection("subentryentity1");
                inboundRows.forEach(inboundRow -> {
                    // One list per bill id collects sub-row ids across all of that bill's sumentry
                    // rows, so the delete below runs once per bill.
                    List<Long> entrys = snInfo.computeIfAbsent(reportbill.getLong("id"), v -> new ArrayList<>());
                    entrys.add(inboundRow.getLong("id"));
                });
                // Cleared only after the ids are captured, since the delete needs them.
                inboundRows.clear();
            }
        }
        deleteSNInstorage(snInfo);
    }



    /**
     * Adds the main-product inbound row, but only when the sumentry row is a warehouse point or
     * has scrap. Quantities first go through OprUnitHelper.getBaseQty with the operation entry
     * data. Each paired field is then converted from the order entry unit to the row's base unit.
     * For example, qualifyqty 8 plus receiveqty 2 gives getBaseQty(oprEntry, 10) in qualifyqty3,
     * and conformityqty3 holds that result converted to baseunit.
     */
    private void rewriteInstorage(DynamicObject sumEntry, Map<Long, Map<String, Object>> orderByEntryId, Map<String, Object> oprEntry) {
        boolean isWareHousePoint = sumEntry.getBoolean("warehousepoint");
        // Only a strictly positive junkqty counts as scrap; zero leaves isJunk false.
        boolean isJunk = sumEntry.getBigDecimal("junkqty").compareTo(BigDecimal.ZERO) > 0;
        if (!isWareHousePoint && !isJunk) {
            return;
        }
        DynamicObjectCollection subinstorages = sumEntry.getDynamicObjectCollection("subentryentity1");
        // Requires manufactureentryid to be set and its order data to be present in
        // orderByEntryId, because orderData is dereferenced without a check.
        Map<String, Object> orderData = orderByEntryId.get(sumEntry.getDynamicObject("manufactureentryid").getLong("id"));
        DynamicObject inboundRow = subinstorages.addNew();
        // The id is assigned here rather than on save, because copySNInstorage reads
        // subentryentity1 ids before the bill is saved.
        inboundRow.set("id", ORM.create().genLongId(sumEntry.getDataEntityType()));
        inboundRow.set("seq", 1);
        inboundRow.set("manufacturenun3", sumEntry.get("manufacturenun"));
        inboundRow.set("manufacturerow3", sumEntry.get("manufacturerow"));
        inboundRow.set("manufactureentryid3", sumEntry.getDynamicObject("manufactureentryid").getPkValue());
        inboundRow.set("matertype3", sumEntry.get("matertype"));
        inboundRow.set("material3", sumEntry.get("material"));
        inboundRow.set("unitfield3", sumEntry.getDynamicObject("baseunit"));
        // Every conversion below takes a quantity in unitfield3 (the row's base unit) into the
        // order entry unit.
        Long unitId = (Long) orderData.get("treeentryentity.unit");
        inboundRow.set("produceunit3", unitId);
        inboundRow.set("auxproperty3", sumEntry.get("auxproperty"));
        if (sumEntry.get("material") != null) {
            long materialId = sumEntry.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
            long baseUnitId = inboundRow.getDynamicObject("unitfield3").getLong("id");
            // Qualified and defective quantities are filled only for warehouse points; a row that
            // is only present because of scrap carries just the scrap figures.
            if (isWareHousePoint) {
                inboundRow.set("qualifyqty3", OprUnitHelper.getBaseQty(oprEntry, sumEntry.getBigDecimal("qualifyqty").add(sumEntry.getBigDecimal("receiveqty"))));
                inboundRow.set("conformityqty3", UnitConvertHelper.calculateNewQty(inboundRow.getBigDecimal("qualifyqty3"), unitId, baseUnitId, materialId,new StringBuilder()));
                // The defective figure is repairqty plus checkreworkqty, converted the same way as
                // the qualified one.
                inboundRow.set("badqualifyqty3", OprUnitHelper.getBaseQty(oprEntry, sumEntry.getBigDecimal("repairqty").add(sumEntry.getBigDecimal("checkreworkqty"))));
                inboundRow.set("badconformityqty3", UnitConvertHelper.calculateNewQty(inboundRow.getBigDecimal("badqualifyqty3"), unitId, baseUnitId, materialId,new StringBuilder()));
            }
            // Scrap is filled for every row with a material, warehouse point or not.
            inboundRow.set("scrapqty3", OprUnitHelper.getBaseQty(oprEntry,  sumEntry.getBigDecimal("junkqty")));
            inboundRow.set("discardqty3", UnitConvertHelper.calculateNewQty(inboundRow.getBigDecimal("scrapqty3"), unitId, baseUnitId, materialId,new StringBuilder()));
        }
        //取对应工单入库仓库和货主
        inboundRow.set("inwarehouseorg3", orderData.get("treeentryentity.inwardept"));
        // The owner type is always an organisation, matching the organisation ids set as consignor
        // below.
        inboundRow.set("ownertype3", "bos_org");
        inboundRow.set("warehouse3", orderData.get("treeentryentity.warehouse"));
        inboundRow.set("position3", orderData.get("treeentryentity.location"));
        // When the inbound organisation is an accounting organisation it is its own consignor.
        // Otherwise the first owner returned by MPDMMftGenStocksUtils.getOwners is used, and the
        // consignor stays empty if that list is empty. A null fisaccounting value would fail on
        // unboxing.
        if ((Boolean)orderData.get("treeentryentity.inwardept.fisaccounting")) {
            inboundRow.set("inwarconsigner3", orderData.get("treeentryentity.inwardept"));
        } else {
            List<Object> owners = MPDMMftGenStocksUtils.getOwners((Long) orderData.get("treeentryentity.inwardept"));
            if (!owners.isEmpty()) {
                inboundRow.set("inwarconsigner3", owners.get(0));
            }
        }
        inboundRow.set("batchno3", sumEntry.get("batchno"));
    }

    /**
     * Adds one inbound row per otherproductentity row, with seq equal to that row's seq plus one
     * so it follows the main-product row. Here the direction is the reverse of the main product:
     * the conformity, discard and bad-conformity fields take the quantities as entered, and the
     * qualify, scrap and bad-qualify fields are converted from produceunit2 into the material's
     * base unit.
     */
    private void rewriteInstorage(DynamicObject sumEntry, Map<Long, Map<String, Object>> orderByEntryId) {
        DynamicObjectCollection subinstorages = sumEntry.getDynamicObjectCollection("subentryentity1");
        DynamicObjectCollection otherProducts = sumEntry.getDynamicObjectCollection("otherproductentity");
        for (int j = 0; j < otherProducts.size(); j++) {
            DynamicObject inboundRow = subinstorages.addNew();
            DynamicObject otherProduct = otherProducts.get(j);
            inboundRow.set("id", ORM.create().genLongId(sumEntry.getDataEntityType()));
            inboundRow.set("seq", otherProduct.getInt("seq") + 1);
            inboundRow.set("manufacturenun3", sumEntry.get("manufacturenun"));
            inboundRow.set("matertype3", otherProduct.get("outputtype2"));
            inboundRow.set("material3", otherProduct.get("material2"));
            // Without a material, no quantities or units are set; only location, batch, owner and
            // order references are copied.
            if (otherProduct.getDynamicObject("material2") != null) {
                inboundRow.set("produceunit3", otherProduct.getDynamicObject("produceunit2"));
                inboundRow.set("unitfield3", otherProduct.getDynamicObject("material2").getDynamicObject("masterid").getDynamicObject("baseunit"));
                // Qualified is qualifyqty2 plus receiveqty2, and defective is repairqty2 plus
                // reworkqty2; for example 5 plus 1 gives conformityqty3 6 before conversion.
                inboundRow.set("conformityqty3", otherProduct.getBigDecimal("qualifyqty2").add(otherProduct.getBigDecimal("receiveqty2")));
                inboundRow.set("discardqty3", otherProduct.getBigDecimal("junkqty2"));
                inboundRow.set("badconformityqty3",otherProduct.getBigDecimal("repairqty2").add(otherProduct.getBigDecimal("reworkqty2")));
                long materialId = otherProduct.getDynamicObject("material2").getDynamicObject("masterid").getLong("id");
                long produceUnitId = otherProduct.getDynamicObject("produceunit2").getLong("id");
                inboundRow.set("qualifyqty3", UnitConvertHelper.calculateNewQty(inboundRow.getBigDecimal("conformityqty3"), inboundRow.getDynamicObject("unitfield3").getLong("id"), produceUnitId, materialId,new StringBuilder()));
                inboundRow.set("scrapqty3", UnitConvertHelper.calculateNewQty(inboundRow.getBigDecimal("discardqty3"), inboundRow.getDynamicObject("unitfield3").getLong("id"), produceUnitId, materialId,new StringBuilder()));
                inboundRow.set("badqualifyqty3", UnitConvertHelper.calculateNewQty(inboundRow.getBigDecimal("badconformityqty3"), inboundRow.getDynamicObject("unitfield3").getLong("id"), produceUnitId, materialId,new StringBuilder()));
            }
            inboundRow.set("inwarehouseorg3", otherProduct.get("inwarehouseorg2"));
            inboundRow.set("batchno3", otherProduct.get("batchno2"));
            inboundRow.set("ownertype3", otherProduct.get("ownertype2"));
            inboundRow.set("inwarconsigner3", otherProduct.get("inwarconsigner2"));
            inboundRow.set("warehouse3", otherProduct.get("warehouse2"));
            inboundRow.set("position3", otherProduct.get("position2"));
            inboundRow.set("manufactureentryid3", otherProduct.get("srcorderentryid2"));
            // Order data must exist for srcorderentryid2. It was requested only for non-blank ids,
            // and map is dereferenced without a check.
            Map<String, Object> map = orderByEntryId.get(otherProduct.getLong("srcorderentryid2"));
            inboundRow.set("auxproperty3", map.get("treeentryentity.auxproperty"));
            inboundRow.set("manufacturerow3", map.get("treeentryentity.seq"));
        }
    }

    /**
     * Each loaded routing document is searched for the operation entry whose key equals the
     * sumentry row's oprentryid. On audit, every report
     * sub-row is appended to that entry's repsubentryentity with srcentryid set to the report
     * sub-row's key. On unaudit, every routing row whose srcentryid equals one of those keys is
     * removed, so srcentryid is the link between audit and unaudit.
     */
    private void rewriteRep(DynamicObject sumEntry, boolean isaudit, DynamicObject[] manftechByEntryIds, String fetchEntity) {
        DynamicObjectCollection repsubentryentitys = sumEntry.getDynamicObjectCollection("repsubentryentity");
        // oprentryid must hold a numeric string; Long.valueOf throws on anything else.
        Long oprentryid = Long.valueOf(sumEntry.getString("oprentryid"));
        if (manftechByEntryIds == null || manftechByEntryIds.length==0) {
            return;
        }

        for(int j=0; j<manftechByEntryIds.length; j++){
            DynamicObjectCollection manftechentrys = manftechByEntryIds[j].getDynamicObjectCollection("oprentryentity");
            for (DynamicObject manftechentry : manftechentrys) {
                if(!manftechentry.getPkValue().toString().equals(oprentryid.toString())){
                    continue;
                }
                DynamicObjectCollection repentitys = manftechentry.getDynamicObjectCollection("repsubentryentity");
                for (int k = 0; k < repsubentryentitys.size(); k++) {
                    DynamicObject repentry = repsubentryentitys.get(k);
                    if (isaudit) {
                        // A row already copied by an earlier submit or audit is not copied again.
                        if (repentitys.stream().anyMatch(copied -> repentry.getPkValue().toString().equals(copied.getString("srcentryid")))) {
                            continue;
                        }
                        DynamicObject rep = repentitys.addNew();
                        rep.set("repactivity", repentry.get("repactivity"));
                        rep.set("repbaseqty", repentry.get("repbaseqty"));
                        rep.set("repactualqty", repentry.get("repactualqty"));
                        rep.set("repactualbegintime", repentry.get("repactualbegintime"));
                        rep.set("repactualfinishtime", repentry.get("repactualfinishtime"));
                        rep.set("represources", repentry.get("represources"));
                        rep.set("srcentryid", repentry.getPkValue().toString());
                        // MRO routings also carry activity unit and actual hours, which
                        // selectProperties loads only for sfc_mromanuftech; the unit is copied
                        // only when an activity is set.
                        if ("sfc_mromanuftech".equals(fetchEntity)) {
                            if (repentry.get("repactivity") != null) {
                                rep.set("activityunit", repentry.get("repactivityunit"));
                            }
                            rep.set("repactualchours", repentry.get("actchours"));
                            rep.set("repactualcihours", repentry.get("actihours"));
                        }
                        rep.set("seq", repentry.get("seq"));

                    } else {
                        // Stepping i back after a removal keeps the index on the row that slid
                        // into place, so consecutive matches are all removed.
                        for (int i = 0; i < repentitys.size(); i++) {
                            if (repentry.getPkValue().toString().equals(repentitys.get(i).getString("srcentryid"))) {
                                repentitys.remove(i);
                                i--;
                            }
                        }
                    }
                }
                // Only the first matching operation entry in each routing document is processed;
                // the outer loop still moves on to the next document.
                break;
            }
        }
    }
    private DynamicObject[] getManftechByEntryIds(Set<Long> oprEntryId, String entity) {
        // Loads only the listed properties of routings whose operation entries include any of the
        // collected oprentryid values.
        return BusinessDataServiceHelper.load(entity, selectProperties(entity), new QFilter[]{new QFilter("oprentryentity.id", QCP.in, oprEntryId)});
    }

    /**
     * Builds the comma-separated property list for the routing load: header fields, process,
     * operation and report sub-row fields, with the three MRO-only report fields added for
     * sfc_mromanuftech. The last item has no trailing comma.
     */
    private String selectProperties(String entity) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("id,");

        strBuilder.append("qty").append(',');
        strBuilder.append("baseunit").append(',');
        strBuilder.append("material").append(',');
        strBuilder.append("processroute").append(',');
        strBuilder.append("planstarttime").append(',');
        strBuilder.append("planfinishtime").append(',');
        strBuilder.append("baseqty").append(',');
        strBuilder.append("mftentryseq").append(',');
        strBuilder.append("billno").append(',');
        strBuilder.append("billstatus").append(',');
        strBuilder.append("modifytime").append(',');
        strBuilder.append("modifier").append(',');
        strBuilder.append("manufactureorderseq").append(',');
        strBuilder.append("proentryentity").append('.').append("processseqqty").append(',');
        strBuilder.append("proentryentity").append('.').append("baseprocessseqqty").append(',');
        strBuilder.append("proentryentity").append('.').append("processseq").append(',');
        strBuilder.append("proentryentity").append('.').append("processplanbegintime").append(',');
        strBuilder.append("proentryentity").append('.').append("processplanendtime").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprplanbegintime").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprno").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprplanfinishtime").append(',');
        strBuilder.append("oprentryentity").append('.').append("headqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("headunit").append(',');
        strBuilder.append("oprentryentity").append('.').append("operationqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprunit").append(',');
        strBuilder.append("oprentryentity").append('.').append("operationunit").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprstandardqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprproductionqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprstatus").append(',');
        strBuilder.append("oprentryentity").append('.').append("oproperation").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprtotalqualifiedqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprparent").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactivity").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repbaseqty").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactualqty").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactualbegintime").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactualfinishtime").append(',');
        strBuilder.append("repsubentryentity").append('.').append("srcentryid").append(',');
        if ("sfc_mromanuftech".equals(entity)) {
            strBuilder.append("repsubentryentity").append('.').append("repactualchours").append(',');
            strBuilder.append("repsubentryentity").append('.').append("repactualcihours").append(',');
            strBuilder.append("repsubentryentity").append('.').append("activityunit").append(',');
        }
        strBuilder.append("repsubentryentity").append('.').append("represources").append(',');
        strBuilder.append("repsubentryentity").append('.').append("seq").append(',');
		strBuilder.append("oprentryentity").append('.').append("oprinvalid");
        return strBuilder.toString();
    }

    /**
     * Every sumentry row that has inbound sub-rows must already have an sbs_billsnrelation_mmc
     * record keyed by its bill id and row id. For each sub-row, that record is cloned with
     * entrykey subentryentity1 and entryid set to the sub-row id, and all of its SN entries are
     * copied. Parameters for marking each SN number occupied are also collected.
     */
    private void copySNInstorage(DynamicObject[] bills) {
        List<Long> billIds = new ArrayList<>(bills.length);
        List<Long> entryIds = new ArrayList<>(bills.length);
        List<String> orderIds = new ArrayList<>(bills.length);
        List<Long> orderEntryIds = new ArrayList<>(bills.length);
        //获取生产入库的SN数据
        for (DynamicObject reportbill : bills) {
            // All bill ids are collected, but only rows that got inbound sub-rows contribute entry
            // ids, and only those rows drive the query below.
            billIds.add(reportbill.getLong("id"));
            DynamicObjectCollection sumEntries = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumEntry : sumEntries) {
                orderIds.add(sumEntry.getString("manufactureid"));
                // A maintenance (MRO) row has no manufactureentryid and adds no order entry id.
                if (sumEntry.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(sumEntry.getDynamicObject("manufactureentryid").getLong("id"));
                }
                DynamicObjectCollection subEntry = sumEntry.getDynamicObjectCollection("subentryentity1");
                if (subEntry != null && subEntry.size() > 0) {
                    entryIds.add(sumEntry.getLong("id"));
                }
            }
        }
        //按照单据id和分录id查询数据
        if (entryIds.size() > 0) {
            QFilter filter1 = new QFilter("billid", QCP.in, billIds);
            QFilter filter2 = new QFilter("entryid", QCP.in, entryIds);

            DynamicObject[] sns = BusinessDataServiceHelper.load("sbs_billsnrelation_mmc", SELECT, new QFilter[]{filter1.and(filter2)});
            if (sns != null && sns.length > 0) {
                List<DynamicObject> snObjNews = new ArrayList<>(bills.length);
                List<Object[]> updateParams1 = new ArrayList<>(bills.length);
                List<Object[]> updateParams2 = new ArrayList<>(bills.length);
                Map<String, Set<Long>> orderIdEntryId_reportId = getLinkOrderReports(orderIds, orderEntryIds);
                // The key is bill id and entry id joined with no separator; the lookup below
                // builds it the same way, for example bill 100 and row 5 give "1005". Two records
                // with the same key make toMap throw IllegalStateException.
                Map<String, DynamicObject> snObjs = Arrays.stream(sns).collect(Collectors.toMap(k -> k.getString("billid") + "" + k.getString("entryid"), v -> v));
                for (DynamicObject reportbill : bills) {
                    Long billId = reportbill.getLong("id");
                    DynamicObjectCollection sumEntries = reportbill.getDynamicObjectCollection("sumentry");
                    for (DynamicObject sumEntry : sumEntries) {
                        Long orderId = sumEntry.getLong("manufactureid");
                        Long orderEntryId = sumEntry.getDynamicObject("manufactureentryid") == null ? null : sumEntry.getDynamicObject("manufactureentryid").getLong("id");
                        // Uses the order id, underscore and order entry id format that
                        // getLinkOrderReports uses for its keys.
                        String orderKey = orderId + "_" + orderEntryId;
                        DynamicObjectCollection subEntrys = sumEntry.getDynamicObjectCollection("subentryentity1");
                        if (subEntrys != null && subEntrys.size() > 0) {
                            String entryId = sumEntry.getString("id");
                            if (snObjs.containsKey(billId + entryId)) {
                                DynamicObject snObj = snObjs.get(billId + entryId);
                                for (DynamicObject subEntry : subEntrys) {
                                    DynamicObject newSN = new DynamicObject(EntityMetadataCache.getDataEntityType("sbs_billsnrelation_mmc"));
                                    // copy leaves out id, seq and entryentity, so the clone starts
                                    // without SN entries; those are added one by one below.
                                    copy(snObj, newSN);
                                    newSN.set("entryid", subEntry.get("id"));
                                    newSN.set("entrykey", "subentryentity1");
                                    DynamicObjectCollection snEntryNews = newSN.getDynamicObjectCollection("entryentity");
                                    snEntryNews.clear();
                                    DynamicObjectCollection snEntryObjs = snObj.getDynamicObjectCollection("entryentity");
                                    for (DynamicObject snEntryObj : snEntryObjs) {
                                        DynamicObject snEntryNew = snEntryNews.addNew();
                                        copy(snEntryObj, snEntryNew);
                                        String snNumber = snEntryObj.getString("snnumber");
                                        // The values follow the placeholders of the first update:
                                        // occupying bill id, sub-row id, bill type and entry type,
                                        // then SN number, order id and order entry id.
                                        updateParams1.add(new Object[]{billId, subEntry.getLong("id"), this.billEntityType.getName(), "subentryentity1", snNumber, orderId, orderEntryId});
                                        if (orderIdEntryId_reportId.containsKey(orderKey)) {
                                            // Adds one more update for each report bill that
                                            // refers to the same order and order entry, matching
                                            // the SN main file on fbillid equal to that report's
                                            // id.
                                            orderIdEntryId_reportId.get(orderKey).forEach(reportId ->
                                                    updateParams2.add(new Object[]{billId, subEntry.getLong("id"), this.billEntityType.getName(), "subentryentity1", snNumber, reportId}));
                                        }
                                    }
                                    snObjNews.add(newSN);
                                }
                            }
                        }
                    }
                }
                //保存SN占用信息
                if (snObjNews.size() > 0) {
                    SaveServiceHelper.save(snObjNews.toArray(new DynamicObject[snObjNews.size()]));
                }


                // Runs even when no relation records were built; each batch inside is skipped when
                // its list is empty.
                this.occupyMainSn(updateParams1, updateParams2);

            }
        }
    }


    /**
     * The updates run in a new transaction of their own, separate from the operation's
     * transaction. On any exception that inner transaction is marked for rollback and the
     * exception is rethrown.
     */
    private void occupyMainSn(List<Object[]> updateParams1, List<Object[]> updateParams2) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (!updateParams1.isEmpty()) {
                    DB.executeBatch(DBRoute.basedata, "update t_bd_snmainfile set foccupybillid=?,foccupybillentryid=?,foccupybilltype=? , foccupybillentrytype=? where fnumber = ? and fbillid=? and fsourcebillentryid=? ", updateParams1);
                }
                if (!updateParams2.isEmpty()) {
                    DB.executeBatch(DBRoute.basedata, "update t_bd_snmainfile set foccupybillid=?,foccupybillentryid=?,foccupybilltype=? , foccupybillentrytype=? where fnumber = ? and fbillid = ? ", updateParams2);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }
    /**
     * 获取单号+分录对应的所有流转报工单的id
     */
    private Map<String, Set<Long>> getLinkOrderReports(List<String> orderIds, List<Long> orderEntryIds) {
        // Searches this bill entity for reports whose sumentry rows have an order id and an order
        // entry id in the given lists. The result includes the bills being processed, grouped by
        // an order id_order entry id key.
        Map<String, Set<Long>> orderIdEntryId_reportId = new HashMap<>(orderIds.size());
        QFilter billFilter = new QFilter("sumentry.manufactureid", QCP.in, orderIds);
        billFilter.and(new QFilter("sumentry.manufactureentryid", QCP.in, orderEntryIds));
        DynamicObjectCollection reports = QueryServiceHelper.query(this.billEntityType.getName(), "id,sumentry.id,sumentry.manufactureid,sumentry.manufactureentryid", new QFilter[]{billFilter});
        for (DynamicObject report : reports) {
            String key = report.getString("sumentry.manufactureid") + "_" + report.getString("sumentry.manufactureentryid");
            // The set drops duplicates when a report has several rows for the same order entry.
            orderIdEntryId_reportId.computeIfAbsent(key, k -> new HashSet<>()).add(report.getLong("id"));
        }
        return orderIdEntryId_reportId;

    }

    /**
     * Deletes sbs_billsnrelation_mmc records one bill at a time, matching the bill id and the
     * removed sub-row ids; an empty map does nothing.
     */
    private void deleteSNInstorage(Map<Long, List<Long>> snInfo){
        if(snInfo.size()>0){
            for(Map.Entry<Long, List<Long>> entry : snInfo.entrySet()){
                QFilter filter1 = new QFilter("billid", QCP.equals, entry.getKey());
                QFilter filter2 = new QFilter("entryid", QCP.in, entry.getValue());
                DeleteServiceHelper.delete("sbs_billsnrelation_mmc", new QFilter[]{filter1.and(filter2)});
            }
        }
    }
    /**
     * Copies every property value of origin onto addNew except id, seq and entryentity, which
     * callers set or rebuild themselves; a null origin leaves addNew unchanged.
     */
    private void copy(DynamicObject origin,DynamicObject addNew){
        if (origin != null) {
            origin.getDynamicObjectType().getProperties().forEach(k -> {
                if (!k.getName().equals("id") && !k.getName().equals("seq") && !k.getName().equals("entryentity")) {
                    addNew.set(k.getName(), origin.get(k.getName()));
                }
            });
        }
    }

}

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
            DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("otherproductentity");
                // Source order entry ids of other-product rows go into the same set as the order
                // ids, so the single order query also returns the data that the two-argument
                // rewriteInstorage looks up by srcorderentryid2; blank ids are filtered out before
                // getLong.
                orderIds.addAll(dynamicObjectCollection.stream()
                        .filter(x -> StringUtils.isNotBlank(x.getString("srcorderentryid2")))
                        .map(x -> x.getLong("srcorderentryid2")).collect(Collectors.toSet()));
                orderIds.add(obj.getLong("manufactureid"));
                oprEntryIds.add(obj.getLong("oprentryid"));
                // The manufacture and MRO entry references are optional, so each is added only
                // when set; which of the two sets is non-empty decides the entity pair below.
                if (obj.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(obj.getDynamicObject("manufactureentryid").getLong("id"));
                }
                if (obj.getDynamicObject("mroorderentryid") != null) {
                    mroOrderEntryIds.add(obj.getDynamicObject("mroorderentryid").getLong("id"));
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
            DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                if (!reportbill.getBoolean("ischargeoff")) {
                    rewriteRep(obj, true, manftechByEntryIds, fetchEntity);
                }
                // Clearing before rebuilding means a repeated submit or audit replaces the inbound
                // rows instead of adding duplicates; a row with no matching operation entry ends
                // up with none.
                obj.getDynamicObjectCollection("subentryentity1").clear();
                for (DynamicObject manftechByEntryId : manftechByEntryIds) {
                    DynamicObjectCollection manftechentrys = manftechByEntryId.getDynamicObjectCollection("oprentryentity");
                    for (DynamicObject manftechentry : manftechentrys) {
                        // The primary key is compared as a string because oprentryid is read with
                        // getString.
                        if(manftechentry.getPkValue().toString().equals(obj.getString("oprentryid"))) {
                            // The main-product row is added first with seq 1, then the
                            // other-product rows with seq starting at 2.
                            rewriteInstorage(obj, orderByEntryId, OprUnitHelper.getManftechMap(manftechByEntryId, manftechentry));
                            rewriteInstorage(obj, orderByEntryId);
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
            DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                if (!reportbill.getBoolean("ischargeoff")) {
                    rewriteRep(obj, false, manftechByEntryIds, fetchEntity);
                }
                DynamicObjectCollection sub1 = obj.getDynamicObjectCollection("subentryentity1");
                sub1.forEach(k->{
                    // One list per bill id collects sub-row ids across all of that bill's sumentry
                    // rows, so the delete below runs once per bill.
                    List entrys = snInfo.computeIfAbsent(reportbill.getLong("id"), v -> new ArrayList<>());
                    entrys.add(k.getLong("id"));
                });
                // Cleared only after the ids are captured, since the delete needs them.
                sub1.clear();
            }
        }
        delteSNInstorage(snInfo);
    }



    /**
     * Adds the main-product inbound row, but only when the sumentry row is a warehouse point or
     * has scrap. Quantities first go through OprUnitHelper.getBaseQty with the operation entry
     * data. Each paired field is then converted from the order entry unit to the row's base unit.
     * For example, qualifyqty 8 plus receiveqty 2 gives getBaseQty(oprEntry, 10) in qualifyqty3,
     * and conformityqty3 holds that result converted to baseunit.
     */
    private void rewriteInstorage(DynamicObject obj, Map<Long, Map<String, Object>> orderByEntryId, Map<String, Object> oprEntry) {
        boolean isWareHousePoint = obj.getBoolean("warehousepoint");
        // Only a strictly positive junkqty counts as scrap; zero leaves isJunk false.
        boolean isJunk = obj.getBigDecimal("junkqty").compareTo(BigDecimal.ZERO) > 0;
        if (!isWareHousePoint && !isJunk) {
            return;
        }
        DynamicObjectCollection subinstorages = obj.getDynamicObjectCollection("subentryentity1");
        // Requires manufactureentryid to be set and its order data to be present in
        // orderByEntryId, because orderData is dereferenced without a check.
        Map<String, Object> orderData = orderByEntryId.get(obj.getDynamicObject("manufactureentryid").getLong("id"));
        DynamicObject dynamicObject = subinstorages.addNew();
        // The id is assigned here rather than on save, because copySNInstorage reads
        // subentryentity1 ids before the bill is saved.
        dynamicObject.set("id", ORM.create().genLongId(obj.getDataEntityType()));
        dynamicObject.set("seq", 1);
        dynamicObject.set("manufacturenun3", obj.get("manufacturenun"));
        dynamicObject.set("manufacturerow3", obj.get("manufacturerow"));
        dynamicObject.set("manufactureentryid3", obj.getDynamicObject("manufactureentryid").getPkValue());
        dynamicObject.set("matertype3", obj.get("matertype"));
        dynamicObject.set("material3", obj.get("material"));
        dynamicObject.set("unitfield3", obj.getDynamicObject("baseunit"));
        // Every conversion below takes a quantity in unitfield3 (the row's base unit) into the
        // order entry unit.
        Long unitId = (Long) orderData.get("treeentryentity.unit");
        dynamicObject.set("produceunit3", unitId);
        dynamicObject.set("auxproperty3", obj.get("auxproperty"));
        if (obj.get("material") != null) {
            long material = obj.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
            long id = dynamicObject.getDynamicObject("unitfield3").getLong("id");
            // Qualified and defective quantities are filled only for warehouse points; a row that
            // is only present because of scrap carries just the scrap figures.
            if (isWareHousePoint) {
                dynamicObject.set("qualifyqty3", OprUnitHelper.getBaseQty(oprEntry, obj.getBigDecimal("qualifyqty").add(obj.getBigDecimal("receiveqty"))));
                dynamicObject.set("conformityqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("qualifyqty3"), unitId, id, material,new StringBuilder()));
                // The defective figure is repairqty plus checkreworkqty, converted the same way as
                // the qualified one.
                dynamicObject.set("badqualifyqty3", OprUnitHelper.getBaseQty(oprEntry, obj.getBigDecimal("repairqty").add(obj.getBigDecimal("checkreworkqty"))));
                dynamicObject.set("badconformityqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("badqualifyqty3"), unitId, id, material,new StringBuilder()));
            }
            // Scrap is filled for every row with a material, warehouse point or not.
            dynamicObject.set("scrapqty3", OprUnitHelper.getBaseQty(oprEntry,  obj.getBigDecimal("junkqty")));
            dynamicObject.set("discardqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("scrapqty3"), unitId, id, material,new StringBuilder()));
        }
        //取对应工单入库仓库和货主
        dynamicObject.set("inwarehouseorg3", orderData.get("treeentryentity.inwardept"));
        // The owner type is always an organisation, matching the organisation ids set as consignor
        // below.
        dynamicObject.set("ownertype3", "bos_org");
        dynamicObject.set("warehouse3", orderData.get("treeentryentity.warehouse"));
        dynamicObject.set("position3", orderData.get("treeentryentity.location"));
        // When the inbound organisation is an accounting organisation it is its own consignor.
        // Otherwise the first owner returned by MPDMMftGenStocksUtils.getOwners is used, and the
        // consignor stays empty if that list is empty. A null fisaccounting value would fail on
        // unboxing.
        if ((Boolean)orderData.get("treeentryentity.inwardept.fisaccounting")) {
            dynamicObject.set("inwarconsigner3", orderData.get("treeentryentity.inwardept"));
        } else {
            List<Object> owners = MPDMMftGenStocksUtils.getOwners((Long) orderData.get("treeentryentity.inwardept"));
            if (!owners.isEmpty()) {
                dynamicObject.set("inwarconsigner3", owners.get(0));
            }
        }
        dynamicObject.set("batchno3", obj.get("batchno"));
    }

    /**
     * Adds one inbound row per otherproductentity row, with seq equal to that row's seq plus one
     * so it follows the main-product row. Here the direction is the reverse of the main product:
     * the conformity, discard and bad-conformity fields take the quantities as entered, and the
     * qualify, scrap and bad-qualify fields are converted from produceunit2 into the material's
     * base unit.
     */
    private void rewriteInstorage(DynamicObject obj, Map<Long, Map<String, Object>> orderByEntryId) {
        DynamicObjectCollection subinstorages = obj.getDynamicObjectCollection("subentryentity1");
        DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("otherproductentity");
        for (int j = 0; j < dynamicObjectCollection.size(); j++) {
            DynamicObject dynamicObject = subinstorages.addNew();
            DynamicObject otherent=(DynamicObject)dynamicObjectCollection.get(j);
            dynamicObject.set("id", ORM.create().genLongId(obj.getDataEntityType()));
            dynamicObject.set("seq", otherent.getInt("seq") + 1);
            dynamicObject.set("manufacturenun3", obj.get("manufacturenun"));
            dynamicObject.set("matertype3", otherent.get("outputtype2"));
            dynamicObject.set("material3", otherent.get("material2"));
            // Without a material, no quantities or units are set; only location, batch, owner and
            // order references are copied.
            if (otherent.getDynamicObject("material2") != null) {
                dynamicObject.set("produceunit3", otherent.getDynamicObject("produceunit2"));
                dynamicObject.set("unitfield3", otherent.getDynamicObject("material2").getDynamicObject("masterid").getDynamicObject("baseunit"));
                // Qualified is qualifyqty2 plus receiveqty2, and defective is repairqty2 plus
                // reworkqty2; for example 5 plus 1 gives conformityqty3 6 before conversion.
                dynamicObject.set("conformityqty3", otherent.getBigDecimal("qualifyqty2").add(otherent.getBigDecimal("receiveqty2")));
                dynamicObject.set("discardqty3", otherent.getBigDecimal("junkqty2"));
                dynamicObject.set("badconformityqty3",otherent.getBigDecimal("repairqty2").add(otherent.getBigDecimal("reworkqty2")));
                long material = otherent.getDynamicObject("material2").getDynamicObject("masterid").getLong("id");
                long id = otherent.getDynamicObject("produceunit2").getLong("id");
                dynamicObject.set("qualifyqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("conformityqty3"), dynamicObject.getDynamicObject("unitfield3").getLong("id"), id, material,new StringBuilder()));
                dynamicObject.set("scrapqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("discardqty3"), dynamicObject.getDynamicObject("unitfield3").getLong("id"), id, material,new StringBuilder()));
                dynamicObject.set("badqualifyqty3", UnitConvertHelper.calculateNewQty(dynamicObject.getBigDecimal("badconformityqty3"), dynamicObject.getDynamicObject("unitfield3").getLong("id"), id, material,new StringBuilder()));
            }
            dynamicObject.set("inwarehouseorg3", otherent.get("inwarehouseorg2"));
            dynamicObject.set("batchno3", otherent.get("batchno2"));
            dynamicObject.set("ownertype3", otherent.get("ownertype2"));
            dynamicObject.set("inwarconsigner3", otherent.get("inwarconsigner2"));
            dynamicObject.set("warehouse3", otherent.get("warehouse2"));
            dynamicObject.set("position3", otherent.get("position2"));
            dynamicObject.set("manufactureentryid3", otherent.get("srcorderentryid2"));
            // Order data must exist for srcorderentryid2. It was requested only for non-blank ids,
            // and map is dereferenced without a check.
            Map<String, Object> map = orderByEntryId.get(otherent.getLong("srcorderentryid2"));
            dynamicObject.set("auxproperty3", map.get("treeentryentity.auxproperty"));
            dynamicObject.set("manufacturerow3", map.get("treeentryentity.seq"));
        }
    }

    /**
     * The first parameter is a sumentry row, not a bill. Each loaded routing document is searched
     * for the operation entry whose key equals the row's oprentryid. On audit, every report
     * sub-row is appended to that entry's repsubentryentity with srcentryid set to the report
     * sub-row's key. On unaudit, every routing row whose srcentryid equals one of those keys is
     * removed, so srcentryid is the link between audit and unaudit.
     */
    private void rewriteRep(DynamicObject reportbill, boolean isaudit, DynamicObject[] manftechByEntryIds, String fetchEntity) {
        DynamicObjectCollection repsubentryentitys = reportbill.getDynamicObjectCollection("repsubentryentity");
        // oprentryid must hold a numeric string; Long.valueOf throws on anything else.
        Long oprentryid = Long.valueOf(reportbill.getString("oprentryid"));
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
                    DynamicObject repentry = (DynamicObject) repsubentryentitys.get(k);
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
            DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                orderIds.add(obj.getString("manufactureid"));
                // A maintenance (MRO) row has no manufactureentryid and adds no order entry id.
                if (obj.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(obj.getDynamicObject("manufactureentryid").getLong("id"));
                }
                DynamicObjectCollection subEntry = obj.getDynamicObjectCollection("subentryentity1");
                if (subEntry != null && subEntry.size() > 0) {
                    entryIds.add(obj.getLong("id"));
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
                    DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");
                    for (DynamicObject obj : sumentitys) {
                        Long orderId = obj.getLong("manufactureid");
                        Long orderEntryId = obj.getDynamicObject("manufactureentryid") == null ? null : obj.getDynamicObject("manufactureentryid").getLong("id");
                        // Uses the order id, underscore and order entry id format that
                        // getLinkOrderReports uses for its keys.
                        String orderKey = orderId + "_" + orderEntryId;
                        DynamicObjectCollection subEntrys = obj.getDynamicObjectCollection("subentryentity1");
                        if (subEntrys != null && subEntrys.size() > 0) {
                            String entryId = obj.getString("id");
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
    private void delteSNInstorage(Map<Long, List<Long>> snInfo){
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

/*
 * Prepares the process report bills produced by a conversion and restricts which source bills may
 * be drawn. When bills are drawn, only source bills whose production org matches the org on the
 * target are offered. After conversion, every "sfc_processreportbill" target gets a book date and,
 * on each summary entry, a quality org and base-unit quantities. Co- and by-product rows are then
 * added from the matching order tree entries. Last, a helper writes sub-entries. Order and
 * operation data are each fetched in one batch, keyed by the ids collected in a first pass.
 */
package kd.mmc.sfc.opplugin.manuftech.botp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.DateChangeProHelper;
import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.mmc.sfc.business.manuftech.OrgHelper;
import kd.mmc.sfc.business.manuftech.WriteRepSubentryBOTPHelper;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

/**
 * Most event hooks have empty bodies; the work is done in afterBuildDrawFilter and afterConvert.
 */
public class MFTBillToMFTInBillOp extends AbstractConvertPlugIn {

    public void initVariable(InitVariableEventArgs e) {
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
    }

    public void beforeCreateTarget(BeforeCreateTargetEventArgs e) {
    }

    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {

    }

    public void beforeCreateLink(BeforeCreateLinkEventArgs e) {
    }

    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }

    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        // 引单过滤
        // 默认仅显示下游生成单据的生产组织与选择的生产组织相同的源单
        DynamicObject targetDataEntity = e.getTargetDataEntity();
        // If the target has no org yet, no plug filter is set, so source bills are offered without
        // an org restriction.
        DynamicObject org = targetDataEntity.getDynamicObject("org");
        if (org != null) {
            // Compares the source bill's "org" field with the primary key of the target's org.
            QFilter newFilter = new QFilter("org", "=", org.getPkValue());
            e.setPlugFilter(newFilter);
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        // Works in two passes: the first pass gathers ids so the operation data is fetched in one
        // call, and the second pass fills the entries.
        ExtendedDataEntitySet set = e.getTargetExtDataEntitySet();
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> oprEntryIds = new HashSet<>(16);
        ExtendedDataEntity[] dataEntities = set.FindByEntityKey("sfc_processreportbill");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            Date reportDate = extendedDataEntity.getDataEntity().getDate("reportdate");
            DynamicObject org = extendedDataEntity.getDataEntity().getDynamicObject("org");
            // Every target bill must have an org, because getLong is called on it with no null
            // check.
            orgIds.add(org.getLong("id"));
            // The book date comes from the report date together with the org, so two orgs can give
            // different book dates for the same report date.
            Date bookDate = DateChangeProHelper.getBookDate(reportDate, org.getLong("id"));
            extendedDataEntity.setValue("bookdate", bookDate);
            DynamicObjectCollection sumEntries = extendedDataEntity.getDataEntity().getDynamicObjectCollection("sumentry");
            for (DynamicObject sumEntry : sumEntries) {
                // The set removes duplicates, so entries that share an operation entry id are
                // looked up once.
                oprEntryIds.add(sumEntry.getLong("oprentryid"));
            }
        }
        // Builds a map from operation entry id to its operation data; the second pass reads it for
        // each summary entry.
        Map<Long, Map<String, Object>> manFtechMap = QueryOrderUtil.getManftechByEntryId(oprEntryIds);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject org = extendedDataEntity.getDataEntity().getDynamicObject("org");
            DynamicObjectCollection sumEntries = extendedDataEntity.getDataEntity().getDynamicObjectCollection("sumentry");
            for (DynamicObject sumEntry : sumEntries) {
                // The quality org is set when the entry is flagged for first inspection or its
                // inspection type is anything other than "1011". For example, firstinspection
                // false with type "1011" leaves qualityorg as mapped.
                if (sumEntry.getBoolean("firstinspection") || !"1011".equals(sumEntry.getString("inspectiontype"))) {
                    // The helper receives the org ids of every bill in this conversion, not only
                    // this bill's org.
                    sumEntry.set("qualityorg", OrgHelper.getQcOrgByProduceOrg(orgIds,org));
                }
                Map<String, Object> map = manFtechMap.get(sumEntry.getLong("oprentryid"));
                //给基本单位字段赋值
                sumEntry.set("completbaseqty", OprUnitHelper.getBaseQty(map, sumEntry.getBigDecimal("completqty")));
                sumEntry.set("qualifybaseqty", OprUnitHelper.getBaseQty(map, sumEntry.getBigDecimal("qualifyqty")));
                sumEntry.set("receivebaseqty", OprUnitHelper.getBaseQty(map, sumEntry.getBigDecimal("receiveqty")));
                sumEntry.set("workwastebaseqty", OprUnitHelper.getBaseQty(map, sumEntry.getBigDecimal("workwasteqty")));
                sumEntry.set("scrapbaseqty", OprUnitHelper.getBaseQty(map, sumEntry.getBigDecimal("scrapqty")));
                sumEntry.set("junkbaseqty", OprUnitHelper.getBaseQty(map, sumEntry.getBigDecimal("junkqty")));
                sumEntry.set("repairbaseqty", OprUnitHelper.getBaseQty(map, sumEntry.getBigDecimal("repairqty")));
                sumEntry.set("checkreworkbaseqty", OprUnitHelper.getBaseQty(map, sumEntry.getBigDecimal("checkreworkqty")));
            }
        }
        //根据工单子项写入联副产品分录
        writeOtherProduct(dataEntities);
        // Runs after the co- and by-product rows exist, with "sfc_manftech" given as the source
        // entity.
        WriteRepSubentryBOTPHelper.writeRepSubentry(dataEntities,"sfc_manftech");
    }

    /**
     * For each summary entry, selects the order tree entries of type "A" or "B" whose output
     * operation equals the entry's opra and whose pid equals the entry's manufactureentryid. It
     * then appends them as otherproductentity rows, skipping any that are already linked.
     */
    private void writeOtherProduct(ExtendedDataEntity[] dataEntities) {
        // 收集订单ID
        Set<Long> orderIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i].getDataEntity();
            DynamicObjectCollection sumEntrys = bill.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : sumEntrys) {
                // Collects every manufactureid so all needed orders load in one query.
                orderIds.add(entry.getLong("manufactureid"));
            }
        }
        // 订单ID作为KEY，订单作为value
        Map<Long, DynamicObject> orderById = getOrderById(orderIds);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection sumEntrys = bill.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : sumEntrys) {
                // 生产订单子项
                List<DynamicObject> otherproductentrys = new ArrayList<>();
                DynamicObject mftorderentry = entry.getDynamicObject("manufactureentryid");
                // A summary entry without manufactureentryid aborts the whole conversion with a
                // KDBizException.
                if(mftorderentry == null){
                    ErrorCode ec = new ErrorCode("manufactureentryid", ResManager.loadKDString("工单分录行信息为空。",
                            "MFTBillToMFTInBillOp_0", "mmc-sfc-opplugin"));
                    throw new KDBizException(ec, new Object[0]);
                }
                DynamicObject order = orderById.get(entry.getLong("manufactureid"));
                for (DynamicObject mftOrderEntry : order.getDynamicObjectCollection("treeentryentity")) {

                    DynamicObject opra = entry.getDynamicObject("opra");
                    DynamicObject outputOpr = mftOrderEntry.getDynamicObject("outputoperation");
                    // A tree entry qualifies only if its product type is "A" or "B", both
                    // operations are set, and their primary keys are equal.
                    if (("A".equals(mftOrderEntry.get("producttype"))||"B".equals(mftOrderEntry.get("producttype")))&&opra!=null&&outputOpr!=null&&opra.getPkValue().equals(outputOpr.getPkValue())) {
                        Object pid = mftOrderEntry.get("pid");
                        // Keeps only tree entries whose pid is this entry's order line, so
                        // children of other lines on the same order are ignored.
                        if(pid!=null&&pid.equals(entry.getDynamicObject("manufactureentryid").getPkValue())){
                            otherproductentrys.add(mftOrderEntry);
                        }
                    }
                }
                for (int k = 0; k < otherproductentrys.size(); k++) {
                    DynamicObject orderObj = otherproductentrys.get(k);
                    DynamicObjectCollection otherproductEntry = entry.getDynamicObjectCollection("otherproductentity");
                    boolean alreadyLinked = false;
                    for (int j = 0; j < otherproductEntry.size(); j++) {
                        // Compares the tree entry's primary key as a string with srcorderentryid2,
                        // so a tree entry already present is not added a second time.
                        if (orderObj.getPkValue().toString().equals(otherproductEntry.get(j).getString("srcorderentryid2"))) {
                            alreadyLinked = true;
                            break;
                        }
                    }
                    if (!alreadyLinked) {
                        DynamicObject otherProduct = otherproductEntry.addNew();
                        // seq follows the position among matched tree entries: matches at k = 0
                        // and k = 1 get seq 1 and 2.
                        otherProduct.set("seq", k + 1);
                        otherProduct.set("outputtype2", orderObj.get("producttype"));
                        otherProduct.set("material2", orderObj.get("material"));
                        // Completed and qualified quantities both start from the order entry's
                        // qty.
                        otherProduct.set("completqty2", orderObj.get("qty"));
                        otherProduct.set("qualifyqty2", orderObj.get("qty"));
                        otherProduct.set("batchno2", orderObj.get("batchno"));
                        // Source ids are stored as strings, which is also the form the duplicate
                        // check at the top of this loop compares.
                        otherProduct.set("srcorderid2", order.getPkValue().toString());
                        otherProduct.set("srcorderentryid2", orderObj.getPkValue().toString());
                        otherProduct.set("inwarehouseorg2", orderObj.get("inwardept"));
                        otherProduct.set("ownertype2", "bos_org");
                        otherProduct.set("warehouse2", orderObj.get("warehouse"));
                        otherProduct.set("position2", orderObj.get("location"));
                        otherProduct.set("produceunit2", orderObj.getDynamicObject("unit"));
                        // The unit and material ids come from the order entry, while the
                        // quantities being converted come from the report entry with its oprunit.
                        long unitId = orderObj.getDynamicObject("unit").getLong("id");
                        long materialId = orderObj.getDynamicObject("materielmasterid").getLong("id");
                        // Each call passes unitId and the entry's oprunit id along with the
                        // material, and gets a new StringBuilder that is not read afterwards.
                        otherProduct.set("receiveqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("receiveqty"),unitId, entry.getDynamicObject("oprunit").getLong("id"), materialId, new StringBuilder()));
                        otherProduct.set("workwasteqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("workwasteqty"),unitId, entry.getDynamicObject("oprunit").getLong("id"), materialId, new StringBuilder()));
                        otherProduct.set("scrapqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("scrapqty"),unitId, entry.getDynamicObject("oprunit").getLong("id"), materialId, new StringBuilder()));
                        otherProduct.set("junkqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("junkqty"),unitId, entry.getDynamicObject("oprunit").getLong("id"), materialId, new StringBuilder()));
                        otherProduct.set("repairqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("repairqty"),unitId, entry.getDynamicObject("oprunit").getLong("id"), materialId, new StringBuilder()));
                        // The source field checkreworkqty feeds reworkqty2, so the field names do
                        // not match one to one.
                        otherProduct.set("reworkqty2", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("checkreworkqty"),unitId, entry.getDynamicObject("oprunit").getLong("id"), materialId, new StringBuilder()));
                        DynamicObject inwardDept = orderObj.getDynamicObject("inwardept");
                        // inwardept must be set here. If it is an accounting org, it becomes the
                        // consigner directly.
                        if (inwardDept.getBoolean("fisaccounting")) {
                            otherProduct.set("inwarconsigner2", inwardDept);
                        } else {
                            // Otherwise the accounting org is looked up for the inward dept. When
                            // none is found, inwarconsigner2 stays unset.
                            Long acctOrgByMftOrg = AcctOrgUtil.getAcctOrgByMftOrg((Long) inwardDept.getPkValue());
                            if (acctOrgByMftOrg != null) {
                                otherProduct.set("inwarconsigner2", BusinessDataServiceHelper.loadSingleFromCache(acctOrgByMftOrg, "bos_org"));
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 根据id获取对象
     */
    private Map<Long, DynamicObject> getOrderById(Set<Long> orderIds) {
        // 订单ID作为KEY，订单作为value
        Map<Long, DynamicObject> result = new HashMap<>(128);

        // One query loads every order whose id is in the collected set.
        QFilter filter = new QFilter("id", "in", orderIds);
        // Only these order fields are loaded. Any other order field read in writeOtherProduct must
        // be added to this list.
        String selectFields =
                "id,treeentryentity.id,treeentryentity.pid,treeentryentity.outputoperation,treeentryentity.producttype,treeentryentity.material,treeentryentity.materielmasterid,treeentryentity.unit,treeentryentity.qty,treeentryentity.inwardept,treeentryentity.warehouse,treeentryentity.location,treeentryentity.batchno";
        DynamicObject[] orders = BusinessDataServiceHelper.load("pom_mftorder", selectFields, new QFilter[]{filter});
        for (int i=0;i<orders.length;i++) {
            // Keyed by order id, so writeOtherProduct can find each entry's order by its
            // manufactureid.
            result.put(orders[i].getLong("id"),orders[i]);
        }
        return result;
    }

}

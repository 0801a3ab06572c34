/*
 * Adjusts the target bills produced from the source routing bill in two conversion events. After
 * field mapping, each tree-entry row whose material is not in status C and enabled is swapped for
 * an active bd_materialmftinfo record of the same material master, taken from the bills'
 * organizations, and the row's unit follows that record's mftunit. After links are created,
 * audited pm_om_purorderbill entries that point back at the source entries decide how many copies
 * of each target bill are needed. Bills are cloned, each copy keeps only the operation rows it
 * should carry, and each kept row gets one purchase-order entry's remaining base quantity and
 * source references. The shared maps are built, trimmed and then consumed in that fixed order.
 */
package kd.mmc.sfc.opplugin.manuftech.botp;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ManftechToEntrustedOrderOp extends AbstractConvertPlugIn {


    /**
     * Collects organizations and material master ids from all target bills first, so active
     * manufacturing info is loaded with one query per organization instead of one per row. It then
     * walks the rows a second time to apply that info.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = targetExtDataEntitySet.FindByEntityKey(this.getTgtMainType().getName());

        // 委外单组织集合
        Set<Long> orgIds = Arrays.stream(entities).filter(x -> x.getDataEntity().getDynamicObject("org") != null)
                .map(x -> x.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());

        // 物料集合
        Set<Long> materialSet = new HashSet<>(16);

        for (int i = 0; i < entities.length; i++) {
            DynamicObject dataEntity = entities[i].getDataEntity();
            DynamicObjectCollection treeEntries = dataEntity.getDynamicObjectCollection("treeentryentity");

            // 收集目标单分录的物料主档id
            materialSet.addAll(treeEntries.stream().filter(x -> x.getDynamicObject("materielmasterid") != null)
                    .map(x -> x.getDynamicObject("materielmasterid").getLong("id")).collect(Collectors.toSet()));
        }

        // 获取最新的物料
        Map<Long, DynamicObject> materialInfo = new HashMap<>(16);
        // When a master id is found under several organizations, putAll overwrites earlier
        // entries, so the record from the organization iterated last wins. The set's iteration
        // order decides which organization that is.
        for (Long orgId : orgIds) {
            materialInfo.putAll(getMaterialInfo(materialSet, orgId));
        }

        // 赋值操作
        for (int i = 0; i < entities.length; i++) {
            DynamicObject dataEntity = entities[i].getDataEntity();
            DynamicObjectCollection treeEntries = dataEntity.getDynamicObjectCollection("treeentryentity");

            // 先进行替换操作
            for (DynamicObject treeRow : treeEntries) {
                DynamicObject mftMaterial = treeRow.getDynamicObject("material");

                if (mftMaterial != null) {
                    // A material already in status C whose enable is anything but "0" is kept as
                    // it is. Only its mftunit is copied into the row's unit, and the replacement
                    // below is skipped.
                    if ("C".equals(mftMaterial.getString("status")) && !"0".equals(mftMaterial.getString("enable"))) {
                        treeRow.set("unit", mftMaterial.getDynamicObject("mftunit"));
                        continue;
                    }

                    // 单据保存的物料已经失效，换成仍然有效的
                    DynamicObject material = treeRow.getDynamicObject("materielmasterid");
                    // Rows whose master has no active record in any organization keep the material
                    // and unit they already had.
                    if (material != null) {
                        DynamicObject activeMaterial = materialInfo.get(material.getLong("id"));
                        if (activeMaterial != null) {
                            treeRow.set("material", activeMaterial);
                            treeRow.set("unit", activeMaterial.getDynamicObject("mftunit"));
                        }
                    }
                }
            }
        }
    }


    /**
     * Loads manufacturing info records that are enabled (enable 1), in status C, belong to the
     * given master ids and pass the base-data filter for organization id. The result is keyed by
     * master id.
     */
    private Map<Long, DynamicObject> getMaterialInfo(Set<Long> materialSet, Long orgId) {
        Map<Long, DynamicObject> resultMap = new HashMap<>(20);
        QFilter mftInfoFilter = new QFilter("masterid.id", "in", materialSet);
        mftInfoFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId));

        // 启用
        mftInfoFilter.and(new QFilter("enable", "=", "1"));

        // 使用
        mftInfoFilter.and(new QFilter("status", "=", "C"));

        String qmftsql = "id,masterid,mftunit,createorg";
        DynamicObject[] mftinfo = BusinessDataServiceHelper.load("bd_materialmftinfo",
                qmftsql, new QFilter[] {mftInfoFilter});
        for (DynamicObject infodym : mftinfo) {
            // A record created by the organization itself always replaces whatever is stored for
            // its master. A record from another creating organization is kept only when nothing is
            // stored yet, so for masters with no own record the first one returned wins.
            DynamicObject masterid = infodym.getDynamicObject("masterid");
            // 优先获取本身的生管页签信息
            if (Long.parseLong(infodym.getDynamicObject("createorg").getPkValue().toString()) == orgId.longValue()) {
                resultMap.put((Long) masterid.getPkValue(), infodym);
            } else {
                resultMap.putIfAbsent((Long) masterid.getPkValue(), infodym);
            }
        }

        return resultMap;
    }

    /**
     * 清除已下达委外数量的技术工序,相关委外单
     */

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        // 统计生成的目标单与基准单之间的关联关系，然后置入生成结果
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Everything below depends on the converted bills carrying their source rows under
        // ConvertSource. If there are no source rows, or no matching audited purchase-order
        // entries, the targets are left exactly as converted.
        ExtendedDataEntity[] entities = targetExtDataEntitySet.FindByEntityKey(this.getTgtMainType().getName());
        List<DynamicObject> srcRows = extractSourceRows(entities);
        if (srcRows.isEmpty()) {
            return;
        }

        // Ids are read through the conversion's field properties for the header id and
        // oprentryentity.id, so each list holds one value per source row, in the same order.
        List<Long> srcIds = extractFieldValues(srcRows, (DynamicProperty) e.getFldProperties().get("id"));
        List<Long> srcEntryIds = extractFieldValues(srcRows, (DynamicProperty) e.getFldProperties().get("oprentryentity.id"));
        DynamicObjectCollection pmOmOrderInfos = queryPmOmOrderInfos(srcIds, srcEntryIds);
        if (pmOmOrderInfos.isEmpty()) {
            return;
        }


        //key:技术工艺路线单分录id；V：采购订单分录id
        Map<Long, List<Long>> techEntryToPmOmOrderEntry = buildTechEntryToOrderEntryMap(pmOmOrderInfos);

        //key：采购订单分录id；value:采购订单分录信息；
        Map<Long, DynamicObject> srcInfos = new HashMap<>(16);


        //key：采购订单分录id，beseqty：又该采购订单分录下需要生成的委外订单数量
        Map<Long, BigDecimal> pmOmPurOrderEntryQty = buildOrderEntryQtyMap(pmOmOrderInfos, srcInfos);

        //pmOmPurOrderEntryQty在此基础上减去已生成的委外订单中的baseqty。
        //如果减完后剩余数量大于0,那么pmOmPurOrderEntryQty中原来的值改为该数量；减完后剩余数量<=0，那么该采购订单分录应该移除。
        deductExistingOrderQty(techEntryToPmOmOrderEntry, pmOmPurOrderEntryQty);


        //key:技术工艺路线单分录id；vaule:要生成的委外订单技术工序分录次数
        Map<Long, Integer> techEntryCopyTimes = calculateCopyTimes(techEntryToPmOmOrderEntry, pmOmPurOrderEntryQty);

        //key：技术工艺路线单下标；value：委外订单技术工序分录需要生成的次数
        Map<Integer, Integer> copyTimes = calculateBillCopyTimes(entities, techEntryCopyTimes);

        //按复制次数克隆生成委外订单
        List<ExtendedDataEntity> targetList = cloneEntities(entities, copyTimes);
        // The order of these steps matters. Copy counts are computed before cloning,
        // removeInvalidEntries then consumes and mutates techEntryCopyTimes, and assignment runs
        // last on the rows that survive. Example: a tech entry with three open purchase entries
        // gets copy count 2, so its bill is cloned twice and the row stays once in each of the
        // three bills, each copy taking a different purchase entry.
        removeInvalidEntries(targetList, techEntryCopyTimes);
        assignQuantitiesAndSrcInfo(targetList, techEntryToPmOmOrderEntry, pmOmPurOrderEntryQty, techEntryToPmOmEntryIndex(techEntryToPmOmOrderEntry), srcInfos);

        // Replaces the target list stored under the target type with the originals plus their
        // clones, so the clones are returned as generated bills.
        targetExtDataEntitySet.getExtDataEntityMap().put(this.getTgtMainType().getName(), targetList);
    }

    // 提取所有源单分录行
    private List<DynamicObject> extractSourceRows(ExtendedDataEntity[] entities) {
        List<DynamicObject> srcRows = new LinkedList<>();
        // Each target's ConvertSource value is cast to a list of source rows, and the rows of all
        // targets are merged into one list.
        Arrays.stream(entities).forEach(x -> srcRows.addAll((List<DynamicObject>) x.getValue("ConvertSource")));
        return srcRows;
    }

    // 提取字段值
    private List<Long> extractFieldValues(List<DynamicObject> srcRows, DynamicProperty fieldProperty) {
        List<Long> values = new LinkedList<>();
        srcRows.forEach(srcRow -> values.add((Long) fieldProperty.getValue(srcRow)));
        return values;
    }

    // 查询委外采购订单信息
    private DynamicObjectCollection queryPmOmOrderInfos(List<Long> srcIds, List<Long> srcEntryIds) {
        // Bill ids and entry ids are matched as two separate in lists. Only audited (billstatus C)
        // purchase orders whose entries name this conversion's source entity are taken.
        QFilter pmOmOrderFilter = new QFilter("billentry.srcbillid", "in", srcIds)
                .and("billentry.srcbillentryid", "in", srcEntryIds)
                .and("billstatus", "=", "C")
                .and("billentry.srcbillentity", "=", this.getSrcMainType().getName());
        // Sorting by billentry.id fixes the order of each tech entry's purchase-entry list. That
        // is the order in which rows of the original bill, and then its clones, take those
        // entries.
        return QueryServiceHelper.query(this.getClass().getName(), "pm_om_purorderbill",
                "id, billno, billentry.srcbillentryid, billentry.id, billentry.seq, billentry.baseqty", pmOmOrderFilter.toArray(), "billentry.id");
    }

    // 构建技术工序分录到采购订单分录的映射
    private Map<Long, List<Long>> buildTechEntryToOrderEntryMap(DynamicObjectCollection pmOmOrderInfos) {
        Map<Long, List<Long>> techEntryToPmOmOrderEntry = new HashMap<>(16);
        pmOmOrderInfos.forEach(
                x -> {
                    // The key is the source entry id that the purchase entry points back to.
                    // Several purchase entries for one source entry are appended in query order.
                    Long srcEntryId = x.getLong("billentry.srcbillentryid");
                    Long entryId = x.getLong("billentry.id");
                    techEntryToPmOmOrderEntry.computeIfAbsent(srcEntryId, k -> new LinkedList<>()).add(entryId);
                }
        );
        return techEntryToPmOmOrderEntry;
    }

    //构建采购订单信息信息
    private Map<Long, BigDecimal> buildOrderEntryQtyMap(DynamicObjectCollection pmOmOrderInfos, Map<Long, DynamicObject> srcInfos) {
        Map<Long, BigDecimal> pmOmPurOrderEntryQty = new HashMap<>(16);
        pmOmOrderInfos.forEach(
                x -> {
                    long pmOmOrderEntryId = x.getLong("billentry.id");
                    // Starts each purchase entry at its full base quantity and keeps the whole
                    // query row for the source fields set later. A repeated entry id would
                    // overwrite both.
                    pmOmPurOrderEntryQty.put(pmOmOrderEntryId, x.getBigDecimal("billentry.baseqty"));
                    srcInfos.put(pmOmOrderEntryId, x);
                }
        );
        return pmOmPurOrderEntryQty;
    }

    //要生成的委外订单单据减去已存在的相关单据
    private void deductExistingOrderQty(Map<Long, List<Long>> techEntryToPmOmOrderEntry, Map<Long, BigDecimal> pmOmPurOrderEntryQty) {
        List<Long> pmOmEntryIds = new LinkedList<>();
        techEntryToPmOmOrderEntry.values().forEach(pmOmEntryIds::addAll);
        // Finds existing target bills whose rows were already sourced from these purchase entries,
        // so only the part not yet ordered is generated again.
        QFilter orderFilter = new QFilter("treeentryentity.bizsourceentryid", "in", pmOmEntryIds)
                .and("treeentryentity.bizsourcebilltypee", "=", "pm_om_purorderbill");
        DynamicObjectCollection orderInfos = QueryServiceHelper.query(this.getTgtMainType().getName(),
                "treeentryentity.baseqty, treeentryentity.bizsourceentryid", orderFilter.toArray(), "treeentryentity.bizsourceentryid");
        orderInfos.forEach(orderInfo -> {
            long pmOmOrderEntryId = orderInfo.getLong("treeentryentity.bizsourceentryid");
            BigDecimal pmOmOrderEntryQty = orderInfo.getBigDecimal("treeentryentity.baseqty");
            // Each existing row is subtracted in turn. Example: an entry qty of 100 with existing
            // rows of 30 and 70 goes 100 → 70 → 0. Reaching zero or below removes the entry, which
            // later means no copy and no row for it. An entry already removed starts from zero, so
            // it stays removed.
            BigDecimal leftQty = pmOmPurOrderEntryQty.getOrDefault(pmOmOrderEntryId, BigDecimal.ZERO).subtract(pmOmOrderEntryQty);
            if (leftQty.compareTo(BigDecimal.ZERO) > 0) {
                pmOmPurOrderEntryQty.put(pmOmOrderEntryId, leftQty);
            } else {
                pmOmPurOrderEntryQty.remove(pmOmOrderEntryId);
            }
        });
    }

    //计算应生成的委外订单单据数量
    private Map<Long, Integer> calculateCopyTimes(Map<Long, List<Long>> techEntryToPmOmOrderEntry, Map<Long, BigDecimal> pmOmPurOrderEntryQty) {
        Map<Long, Integer> techEntryCopyTimes = new HashMap<>(16);
        techEntryToPmOmOrderEntry.forEach((techEntryId, pmOmOrderEntryIds) -> {
            // Counts only purchase entries that still have remaining quantity. The row itself
            // stands for one of them, so the result is the number of extra copies. Example: 3 open
            // entries give 2, and none give -1, which marks the tech entry's rows for removal from
            // every bill.
            long techEntryCopyTime = pmOmOrderEntryIds.stream().filter(
                    pmOmOrderEntryId -> pmOmPurOrderEntryQty.containsKey(pmOmOrderEntryId)).count();
            techEntryCopyTimes.put(techEntryId, (int) techEntryCopyTime - 1);
        });
        return techEntryCopyTimes;
    }

    /**
     * 计算一个技术工艺路线生成了多少张委外订单
     */
    private Map<Integer, Integer> calculateBillCopyTimes(ExtendedDataEntity[] entities, Map<Long, Integer> techEntryCopyTimes) {
        Map<Integer, Integer> copyTimes = new HashMap<>(16);
        // A bill needs as many clones as its most demanding row. Rows with no purchase entries
        // count as 0, and negative counts never raise the value, so a bill with only such rows
        // gets no map entry and is not cloned.
        for (int i = 0; i < entities.length; i++) {
            DynamicObjectCollection treeentryentity = entities[i].getDataEntity().getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entryRow : treeentryentity) {
                long techEntryId = entryRow.getLong("oprentryid");
                int billCopyTime = copyTimes.getOrDefault(i, 0);
                int entryCopyTime = techEntryCopyTimes.getOrDefault(techEntryId, 0);
                if (entryCopyTime > billCopyTime) {
                    copyTimes.put(i, entryCopyTime);
                }
            }
        }
        return copyTimes;
    }


    // 克隆实体
    private List<ExtendedDataEntity> cloneEntities(ExtendedDataEntity[] entities, Map<Integer, Integer> copyTimes) {
        List<ExtendedDataEntity> targetList = new LinkedList<>();
        for (int i = 0; i < entities.length; i++) {
            ExtendedDataEntity originEntity = entities[i];
            targetList.add(originEntity);
            Integer copyTime = copyTimes.get(i);
            // A missing count means no clones. Each clone copies the data entity through
            // OrmUtils.clone and reuses the original's data-entity and row indexes.
            for (int j = 0; null != copyTime && j < copyTime.intValue(); j++) {
                DynamicObject clonedEntity = (DynamicObject) OrmUtils.clone(originEntity.getDataEntity(), false, true);
                    targetList.add(new ExtendedDataEntity(clonedEntity,
                            originEntity.getDataEntityIndex(), originEntity.getRowIndex()));
            }
        }
        return targetList;
    }

    // 移除无效条目
    private void removeInvalidEntries(List<ExtendedDataEntity> targetList, Map<Long, Integer> techEntryCopyTimes) {
        // Targets are visited original first, then its clones, and all of them share one countdown
        // per tech entry. A row is kept while its count is 0 or more, and the count drops by one
        // each time. Example: count 1 keeps the row in the original and the first clone and
        // removes it from the second; count -1 removes it everywhere. Rows with no entry start at
        // 0, so they stay only in the first bill visited that holds them.
        for (ExtendedDataEntity target : targetList) {
            DynamicObjectCollection treeentryentity = target.getDataEntity().getDynamicObjectCollection("treeentryentity");
            // Walking backwards lets remove(j) drop a row without shifting the rows not yet
            // visited.
            for (int j = treeentryentity.size() - 1; j >= 0; j--) {
                DynamicObject treeRow = treeentryentity.get(j);
                long oprentryid = treeRow.getLong("oprentryid");
                int remainingCopies = techEntryCopyTimes.getOrDefault(oprentryid, 0);
                if (remainingCopies >= 0) {
                    techEntryCopyTimes.put(oprentryid, remainingCopies - 1);
                } else {
                    treeentryentity.remove(j);
                }
            }
        }
    }

    // 初始化技术工序分录到采购订单分录的索引
    private Map<Long, Integer> techEntryToPmOmEntryIndex(Map<Long, List<Long>> techEntryToPmOmOrderEntry) {
        // Every tech entry starts reading its purchase-entry list at position 0. The position is
        // shared across all target bills.
        Map<Long, Integer> indexMap = new HashMap<>(16);
        techEntryToPmOmOrderEntry.keySet().forEach(key -> indexMap.put(key, 0));
        return indexMap;
    }

    //为数量进行赋值
    private void assignQuantitiesAndSrcInfo(List<ExtendedDataEntity> targetList, Map<Long, List<Long>> techEntryToPmOmOrderEntry, Map<Long, BigDecimal> pmOmPurOrderEntryQty,
                                       Map<Long, Integer> techEntryTopmOmEntryIndex, Map<Long, DynamicObject> srcInfos) {
        for (ExtendedDataEntity target : targetList) {
            DynamicObjectCollection treeentryentity = target.getDataEntity().getDynamicObjectCollection("treeentryentity");
            for (DynamicObject treeRow : treeentryentity) {
                long oprentryid = treeRow.getLong("oprentryid");
                // Resumes where the previous row with the same tech entry stopped, so successive
                // copies of one row take successive purchase entries.
                int index = techEntryTopmOmEntryIndex.getOrDefault(oprentryid, 0);
                List<Long> pmOmEntryList = techEntryToPmOmOrderEntry.get(oprentryid);
                if (pmOmEntryList == null) {
                    continue;
                }
                // Skips purchase entries whose quantity was fully used by existing bills and
                // advances the stored position past them. If the list runs out, the row keeps its
                // mapped values.
                while (pmOmEntryList.size() > index) {
                    Long pmOmEntryId = pmOmEntryList.get(index);
                    BigDecimal baseqty = pmOmPurOrderEntryQty.get(pmOmEntryId);
                    techEntryTopmOmEntryIndex.put(oprentryid, ++index);
                    if (null != baseqty) {
                        treeRow.set("baseqty", baseqty);
                        DynamicObject baseunit = treeRow.getDynamicObject("baseunit");
                        DynamicObject auxptyunit = treeRow.getDynamicObject("auxptyunit");
                        DynamicObject unit = treeRow.getDynamicObject("unit");
                        DynamicObject material = treeRow.getDynamicObject("material");
                        if (material != null) {
                            long masteridId = material.getLong("masterid_id");
                            StringBuilder errMsg = new StringBuilder();
                            Long baseunitid = baseunit.getLong("id");
                            if (unit != null) {
                                Long unitid = unit.getLong("id");
                                BigDecimal qty = baseqty;
                                // When the unit differs from the base unit, the base quantity is
                                // converted for this material master; an equal unit keeps the base
                                // quantity as is. The auxiliary unit below follows the same rule.
                                if (!baseunitid.equals(unitid)) {
                                    qty = UnitConvertHelper.calculateNewQty(baseqty, unitid, baseunitid, masteridId, errMsg);
                                }
                                treeRow.set("qty", qty);
                            }
                            if (auxptyunit != null) {
                                BigDecimal auxptyqty = baseqty;
                                Long auxptyid = auxptyunit.getLong("id");
                                if (!baseunitid.equals(auxptyid)) {
                                    auxptyqty = UnitConvertHelper.calculateNewQty(baseqty, auxptyid, baseunitid, masteridId, errMsg);
                                }
                                treeRow.set("auxptyqty", auxptyqty);
                            }
                        }
                        // Links the row to the purchase-order entry it was given by setting the
                        // entity type, entry id, bill id, bill number and entry sequence.
                        DynamicObject pmOmEntryObj = srcInfos.get(pmOmEntryId);
                        treeRow.set("bizsourcebilltypee_id", "pm_om_purorderbill");
                        treeRow.set("bizsourceentryid", pmOmEntryObj.getLong("billentry.id"));
                        treeRow.set("bizsourcebillid", pmOmEntryObj.getLong("id"));
                        treeRow.set("bizsourcenumber", pmOmEntryObj.getString("billno"));
                        treeRow.set("bizsourceseq", pmOmEntryObj.getInt("billentry.seq"));
                        // Each row takes one purchase entry. The next row with this tech entry
                        // continues from the advanced position.
                        break;
                    }
                }
            }
        }
    }

}

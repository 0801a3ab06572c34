/*
 * On audit, applies each transfer bill's out and in entries to the quantity totals and status of
 * operation rows in the records its outprocessplan fields reference. It then saves those records,
 * refreshes order entry status and registers two distributed-transaction branches.
 * endOperationTransaction loads the records once and snapshots their junk quantities. It then
 * calls reserveTechnics for each out entry, which adds for sequence transfers, subtracts for
 * reverse ones, and calls rewriteReportQty and changeTechnicsStatus. The loaded records and the
 * orderEntryIds set are shared by every bill in the batch. Both registration methods store one
 * business id under BUSINESSKEY, which afterExecuteOperationTransaction reads to check the
 * branches for failure.
 */
package kd.mmc.sfc.opplugin.protransfer;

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
import kd.bd.mpdm.common.consts.ProtransferBillConsts;
import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.enums.ProtransferBiztypeEnum;
import kd.bd.mpdm.common.manuftech.utils.ManuftechStatusChangeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.CheckManuOrderUtil;
import kd.mmc.sfc.common.utils.ProtransferBillUtil;

public class ProtransferBillAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Option variable that holds the shared business id: it is written at registration and read
     * after the transaction, and its presence means the branches were registered.
     */
    private static final String BUSINESSKEY = "orderTechnicsService_kdtx_bid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the bill and entry fields that the audit logic reads, so that the entities it
        // receives carry them.
        List<String> fieldkeys = e.getFieldKeys();
        fieldkeys.add("bizdate");
        fieldkeys.add("outentryentity");
        fieldkeys.add("outentryentity.outprocessplan");
        fieldkeys.add("outentryentity.outprocess");
        fieldkeys.add("outentryentity.outprocessid");
        fieldkeys.add("outentryentity.biztype");
        fieldkeys.add("outentryentity.transferqty");
        fieldkeys.add("outentryentity.transferbaseqty");
        fieldkeys.add("outentryentity.outqualifybaseqty");
        fieldkeys.add("outentryentity.outreceivebaseqty");
        fieldkeys.add("outentryentity.outworkwastebaseqty");
        fieldkeys.add("outentryentity.outscrapbaseqty");
        fieldkeys.add("outentryentity.outjunkbaseqty");
        fieldkeys.add("outentryentity.outreworkbaseqty");
        fieldkeys.add("outentryentity.inspectiontype");
        fieldkeys.add("outentryentity.warehousepoint");
        fieldkeys.add("inentryentity");
        fieldkeys.add("inentryentity.inprocessplan");
        fieldkeys.add("inentryentity.inprocess");
        fieldkeys.add("inentryentity.inprocessid");
        fieldkeys.add("inentryentity.outentryentityid");
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        // Any operation other than audit leaves the records untouched and registers no branches.
        if (!"audit".equals(e.getOperationKey())) {
            return;
        }
        // Filled by changeTechnicsStatus with the mftentryseq ids whose status must be refreshed.
        Set<Object> orderEntryIds = new HashSet<>();
        Set<Object> sfcIds = new HashSet<>(16);
        // Keyed by the out entry id that each in entry points to, across all bills, so an out
        // entry finds its partner through its own id. A second in entry naming the same out entry
        // replaces the first.
        Map<String, DynamicObject> inEntryMap = new HashMap<>(16);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject protransInfo : bills) {
            DynamicObjectCollection outentrys = protransInfo.getDynamicObjectCollection("outentryentity");//移出单据体
            for (DynamicObject outentry : outentrys) {
                // Duplicate outprocessplan keys collapse, so each record is loaded only once.
                sfcIds.add(outentry.getDynamicObject("outprocessplan").getPkValue());
            }
            DynamicObjectCollection inentrys = protransInfo.getDynamicObjectCollection("inentryentity");//移入单据体
            for (DynamicObject inentry : inentrys) {
                inEntryMap.put(inentry.getString("outentryentityid"), inentry);
            }
        }
        // Several out entries that point at the same record all change the same object, and their
        // changes add up before the single save.
        Map<Object, DynamicObject> manftechs = ProtransferBillUtil.getManftechs(sfcIds);
        // 获取移出数据 + 最新的报废数量
        Set<Long> oprEntryIds = new HashSet<>();
        // Collects every out entry's outprocessid row id as a Long, the key type that
        // junkQtyBeforeEntry is looked up with later.
        Arrays.stream(bills).forEach(t -> oprEntryIds
                .addAll(t.getDynamicObjectCollection("outentryentity").stream().map(entry -> (Long) entry.getDynamicObject("outprocessid").getPkValue())
                        .collect(Collectors.toSet())));
        // 报废数量保存一份调整前，计算关闭完工状态时用
        Map<Long, BigDecimal> junkQtyBeforeEntry = ManuftechStatusChangeUtils.getJunkQtyBeforeEntry(oprEntryIds, manftechs.values().toArray(new DynamicObject[0]));
        // Must run after the junk snapshot: rewriteReportQty can lower junk totals, and
        // changeTechnicsStatus must be given the value from before any change.
        for (DynamicObject protransInfo : bills) {
            DynamicObjectCollection outentrys = protransInfo.getDynamicObjectCollection("outentryentity");//移出单据体
            DynamicObjectCollection inentrys = protransInfo.getDynamicObjectCollection("inentryentity");//移入单据体
            for (int j = 0; j < outentrys.size(); j++) {
                DynamicObject inentry = null;
                DynamicObject outentry = outentrys.get(j);
                // An out entry with no paired in entry gets null, which reserveTechnics treats as
                // a transfer with no receiving operation.
                if (inentrys.size() > 0 && inEntryMap.containsKey(outentry.getString("id"))) {
                    inentry = inEntryMap.get(outentry.getString("id"));
                }
                reserveTechnics(protransInfo, manftechs.get(outentry.getDynamicObject("outprocessplan").getPkValue()), outentry, inentry, orderEntryIds, junkQtyBeforeEntry);
            }
        }
        // Saves every loaded record, including any that no entry changed.
        List<DynamicObject> updateTechnics = new ArrayList<>(manftechs.values());
        //批量更新
        SaveServiceHelper.update(updateTechnics.toArray(new DynamicObject[0]));
        //检查生产订单工序状态
        CheckManuOrderUtil.updateManuOrderEntryStatus2("pom_mftorder", "sfc_manftech", "E", "start",
                orderEntryIds, updateTechnics.toArray(new DynamicObject[0]));
        // One new id ties both branches together and also begins each branch's business id string.
        Long businessId = ORM.create().genLongId(billEntityType.getName());
        registerAutoPushManftech(billEntityType.getName(), bills, businessId);
        registerAutoPushManuInBill(billEntityType.getName(), bills, sfcIds, businessId);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The variable is absent when no branch was registered, for example on an operation other
        // than audit.
        if (getOption().containsVariable(BUSINESSKEY)) {
            String businessKey = getOption().getVariableValue(BUSINESSKEY);
            List<String> targetBranchCode = new ArrayList<>(8);
            targetBranchCode.add("autoPushManftech");
            targetBranchCode.add("autoPushMftManuInBill");
            // Checks both branch codes, and a non-empty message aborts the operation with an
            // exception.
            String errorMsg = KDTXUtils.checkFailBranch(businessKey, targetBranchCode);
            if (StringUtils.isNotEmpty(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
        }
    }

    /**
     * Registers the autoPushManftech branch for the whole batch, passing the bill ids and entity
     * name as parameters along with the bill numbers, then records businessId in the option.
     */
    private void registerAutoPushManftech(String entityName, DynamicObject[] bills, Long businessId) {
        List<Long> ids = Arrays.stream(bills).map((k) -> {
            return k.getLong("id");
        }).collect(Collectors.toList());
        List<String> billnos = Arrays.stream(bills).map((k) -> {
            return k.getString("billno");
        }).collect(Collectors.toList());
        CommonParam commonParam = new CommonParam();
        commonParam.put("ids", ids);
        commonParam.put("entityName", entityName);
        // For businessId 900, entity sfc_protransferbill and ids 1 and 2, the result is
        // "900,sfc_protransferbill#1,sfc_protransferbill#2".
        StringBuilder bizIdBuilder = new StringBuilder(String.valueOf(businessId));
        for (Long id : ids) {
            bizIdBuilder.append(",").append(entityName).append("#").append(id);
        }
        KDTXUtils.executeEC("sfc_protransferbill", "autoPushManftech", "mmc", "sfc", "scm", "kd.mmc.sfc.mservice.dtx.AutoPushManftechServiceImpl", entityName, billnos, commonParam, bizIdBuilder.toString(), false);
        // Both registrations write the same value, so the later write changes nothing.
        getOption().setVariableValue(BUSINESSKEY, String.valueOf(businessId));
    }

    /**
     * Works like registerAutoPushManftech for the autoPushMftManuInBill branch, and also passes
     * the outprocessplan ids collected in endOperationTransaction.
     */
    private void registerAutoPushManuInBill(String entityName, DynamicObject[] bills, Set<Object> manftechIds, Long businessId) {
        List<Long> ids = Arrays.stream(bills).map((k) -> {
            return k.getLong("id");
        }).collect(Collectors.toList());
        List<String> billnos = Arrays.stream(bills).map((k) -> {
            return k.getString("billno");
        }).collect(Collectors.toList());
        CommonParam commonParam = new CommonParam();
        commonParam.put("ids", ids);
        commonParam.put("entityName", entityName);
        commonParam.put("manftechIds", manftechIds);
        StringBuilder bizIdBuilder = new StringBuilder(String.valueOf(businessId));
        for (Long id : ids) {
            bizIdBuilder.append(",").append(entityName).append("#").append(id);
        }
        KDTXUtils.executeEC("sfc_protransferbill", "autoPushMftManuInBill", "mmc", "sfc", "scm", "kd.mmc.sfc.mservice.dtx.AutoPushManuInBillServiceImpl", entityName, billnos, commonParam, bizIdBuilder.toString(), false);
        getOption().setVariableValue(BUSINESSKEY, String.valueOf(businessId));
    }

    //移转工艺路线更新
    private void reserveTechnics(DynamicObject protransInfo, DynamicObject manTechnicsInfo, DynamicObject outentry, DynamicObject inentry, Set<Object> orderEntryIds, Map<Long, BigDecimal> junkQtyBeforeEntry) {
        DynamicObject outprocessid = outentry.getDynamicObject("outprocessid");
        DynamicObject inprocessid = null;
        if (null != inentry) {
            inprocessid = inentry.getDynamicObject("inprocessid");
        }
        DynamicObjectCollection manTechEntryInfos = manTechnicsInfo.getDynamicObjectCollection("oprentryentity");
        String biztype = outentry.getString("biztype");
        BigDecimal transferqty = outentry.getBigDecimal("transferqty");
        BigDecimal transferbaseqty = outentry.getBigDecimal("transferbaseqty");

        if (biztype.equals(ProtransferBiztypeEnum.SEQUENCE.getValue())) {//顺序移转
            for (DynamicObject technicsInfo : manTechEntryInfos) {//表内
                if (null != inprocessid && technicsInfo.getPkValue().toString().equals(inprocessid.getPkValue().toString())) {
                    Map<String, Object> map = OprUnitHelper.getManftechMap(manTechnicsInfo, technicsInfo);
                    // The operation-unit total gets transferbaseqty converted through this row's
                    // unit map, while the base total takes transferbaseqty as it is.
                    technicsInfo.set("oprtotalinqty", technicsInfo.getBigDecimal("oprtotalinqty").add(OprUnitHelper.getOprQty(map, transferbaseqty)));
                    technicsInfo.set("oprtotalinbaseqty", technicsInfo.getBigDecimal("oprtotalinbaseqty").add(transferbaseqty));
                }

                // The out row adds transferqty without conversion, and in a sequence transfer only
                // the out row has its status recomputed.
                if (technicsInfo.getPkValue().toString().equals(outprocessid.getPkValue().toString())) {
                    technicsInfo.set("oprtotaloutqty", technicsInfo.getBigDecimal("oprtotaloutqty").add(transferqty));
                    technicsInfo.set("oprtotaloutbaseqty", technicsInfo.getBigDecimal("oprtotaloutbaseqty").add(transferbaseqty));
                    changeTechnicsStatus(protransInfo, manTechnicsInfo, technicsInfo, orderEntryIds, junkQtyBeforeEntry.get(technicsInfo.getPkValue()));
                }
            }
        } else if (biztype.equals(ProtransferBiztypeEnum.REVERSESEQUENCE.getValue())) {//逆序移转
            for (DynamicObject technicsInfo : manTechEntryInfos) {//表内
                // The map is built for every row, because either branch below may need it.
                Map<String, Object> map = OprUnitHelper.getManftechMap(manTechnicsInfo, technicsInfo);
                if (technicsInfo.getPkValue().toString().equals(outprocessid.getPkValue().toString())) {
                    // Without a receiving operation, the out row's out totals drop and its
                    // reported quantities are rewritten. With one, only the out row's in totals
                    // drop.
                    if (null == inprocessid) {
                        technicsInfo.set("oprtotaloutqty", technicsInfo.getBigDecimal("oprtotaloutqty").subtract(transferqty));
                        technicsInfo.set("oprtotaloutbaseqty", technicsInfo.getBigDecimal("oprtotaloutbaseqty").subtract(transferbaseqty));
                        rewriteReportQty(technicsInfo, outentry, map);
                    } else {
                        technicsInfo.set("oprtotalinbaseqty", technicsInfo.getBigDecimal("oprtotalinbaseqty").subtract(transferbaseqty));
                        technicsInfo.set("oprtotalinqty", technicsInfo.getBigDecimal("oprtotalinqty").subtract(transferqty));
                    }

                }
                if (null != inprocessid && technicsInfo.getPkValue().toString().equals(inprocessid.getPkValue().toString())) {
                    // The in row loses out quantity, with the operation-unit figure converted from
                    // transferbaseqty through this row's map.
                    technicsInfo.set("oprtotaloutqty", technicsInfo.getBigDecimal("oprtotaloutqty").subtract(OprUnitHelper.getOprQty(map, transferbaseqty)));
                    technicsInfo.set("oprtotaloutbaseqty", technicsInfo.getBigDecimal("oprtotaloutbaseqty").subtract(transferbaseqty));
                    rewriteReportQty(technicsInfo, outentry, map);
                    // The snapshot holds only outprocessid rows, so an in row that is no out
                    // entry's outprocessid passes null here.
                    changeTechnicsStatus(protransInfo, manTechnicsInfo, technicsInfo, orderEntryIds, junkQtyBeforeEntry.get(technicsInfo.getPkValue()));
                }
            }
        }
    }

    /**
     * Subtracts the out entry's reported quantities from the row's totals only when transfertype
     * is in OUT_REVERSE_TRANSFERTYPE, inspectiontype is "1011" and the row's reportqtysource is
     * "B". Otherwise the row is left as it is.
     */
    private void rewriteReportQty(DynamicObject technicsInfo, DynamicObject outentry, Map<String, Object> map) {
        String transfertype = outentry.getString("transfertype");
        String inspectiontype = outentry.getString("inspectiontype");
        if (ProtransferBillConsts.OUT_REVERSE_TRANSFERTYPE.contains(transfertype) && "1011".equals(inspectiontype) && "B".equals(technicsInfo.getString("reportqtysource"))) {
            // Zero quantities are skipped. Each non-zero base quantity comes off the base total
            // unchanged and off the operation-unit total after conversion through map. For
            // example, outqualifybaseqty 5 on a base total of 20 leaves 15.
            if (outentry.getBigDecimal("outqualifybaseqty").compareTo(BigDecimal.ZERO) != 0) {
                technicsInfo.set("oprtotalqualifiedbaseqty", technicsInfo.getBigDecimal("oprtotalqualifiedbaseqty").subtract(outentry.getBigDecimal("outqualifybaseqty")));
                technicsInfo.set("oprtotalqualifiedqty", technicsInfo.getBigDecimal("oprtotalqualifiedqty").subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outqualifybaseqty"))));
            }
            if (outentry.getBigDecimal("outreceivebaseqty").compareTo(BigDecimal.ZERO) != 0) {
                technicsInfo.set("oprtotalreceivebaseqty", technicsInfo.getBigDecimal("oprtotalreceivebaseqty").subtract(outentry.getBigDecimal("outreceivebaseqty")));
                technicsInfo.set("oprtotalreceiveqty", technicsInfo.getBigDecimal("oprtotalreceiveqty").subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outreceivebaseqty"))));
            }
            if (outentry.getBigDecimal("outworkwastebaseqty").compareTo(BigDecimal.ZERO) != 0) {
                technicsInfo.set("oprtotalwastebaseqty", technicsInfo.getBigDecimal("oprtotalwastebaseqty").subtract(outentry.getBigDecimal("outworkwastebaseqty")));
                technicsInfo.set("oprtotalwasteqty", technicsInfo.getBigDecimal("oprtotalwasteqty").subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outworkwastebaseqty"))));
            }
            // Scrap quantities reduce the oprtotalmaterial fields.
            if (outentry.getBigDecimal("outscrapbaseqty").compareTo(BigDecimal.ZERO) != 0) {
                technicsInfo.set("oprtotalmaterialbaseqty", technicsInfo.getBigDecimal("oprtotalmaterialbaseqty").subtract(outentry.getBigDecimal("outscrapbaseqty")));
                technicsInfo.set("oprtotalmaterialqty", technicsInfo.getBigDecimal("oprtotalmaterialqty").subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outscrapbaseqty"))));
            }
            if (outentry.getBigDecimal("outjunkbaseqty").compareTo(BigDecimal.ZERO) != 0) {
                technicsInfo.set("oprtotaljunkbaseqty", technicsInfo.getBigDecimal("oprtotaljunkbaseqty").subtract(outentry.getBigDecimal("outjunkbaseqty")));
                technicsInfo.set("oprtotaljunkqty", technicsInfo.getBigDecimal("oprtotaljunkqty").subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outjunkbaseqty"))));
            }
            if (outentry.getBigDecimal("outreworkbaseqty").compareTo(BigDecimal.ZERO) != 0) {
                technicsInfo.set("oprtotalreworkbaseqty", technicsInfo.getBigDecimal("oprtotalreworkbaseqty").subtract(outentry.getBigDecimal("outreworkbaseqty")));
                technicsInfo.set("oprtotalreworkqty", technicsInfo.getBigDecimal("oprtotalreworkqty").subtract(OprUnitHelper.getOprQty(map, outentry.getBigDecimal("outreworkbaseqty"))));
            }
        }
    }

    /**
     * Recomputes status only for rows whose machiningtype is "1002" or "1003" and whose oprstatus
     * is not "G". Completion is judged by checkComplete against the junk total from before the
     * audit.
     */
    private void changeTechnicsStatus(DynamicObject protransInfo, DynamicObject manTechnicsInfo, DynamicObject technicsInfo, Set<Object> orderEntryIds,
            BigDecimal preTotalJunkQty) {
        if ((("1002".equals(technicsInfo.getString("machiningtype"))) || ("1003".equals(technicsInfo.getString("machiningtype"))))
                && !"G".equals(technicsInfo.getString("oprstatus"))) {
            // When complete, the row becomes "F". A row still at "D" gets both its actual start
            // and completion set to bizdate, one at "E" gets only completion, and one already at
            // "F" keeps its times.
            if (ManuftechStatusChangeUtils.checkComplete(technicsInfo, preTotalJunkQty)) {
                if ("D".equals(technicsInfo.getString("oprstatus"))) {
                    technicsInfo.set("actualstarttime", protransInfo.getDate("bizdate"));
                    technicsInfo.set("actualcompletiontime", protransInfo.getDate("bizdate"));
                } else {
                    if ("E".equals(technicsInfo.getString("oprstatus"))) {
                        technicsInfo.set("actualcompletiontime", protransInfo.getDate("bizdate"));
                    }
                }
                technicsInfo.set("oprstatus", "F");
            } else {
                // Otherwise the row becomes "E". From "D" it gets a start time, and from "F" its
                // completion time is cleared.
                if ("D".equals(technicsInfo.getString("oprstatus"))) {
                    technicsInfo.set("actualstarttime", protransInfo.getDate("bizdate"));
                } else if ("F".equals(technicsInfo.getString("oprstatus"))) {
                    technicsInfo.set("actualcompletiontime", null);
                }
                technicsInfo.set("oprstatus", "E");
            }
            // 非跳转过账单据，需要回写生产订单工序的生产进度为进行中
            DynamicObject transaction = manTechnicsInfo.getDynamicObject("transactiontype").getDynamicObject("transactiontype");
            // Loads the business type from cache through the inner transactiontype of the record's
            // transaction type, with only id and number.
            DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(transaction.getPkValue(), "bd_biztype", "id,number");
            Boolean isoutbill = Boolean.FALSE;

            // Only business type number "408" consults isprocedure. For every other number the
            // order entry is always collected.
            if ("408".equals(bizType.getString("number"))) {
                isoutbill = manTechnicsInfo.getDynamicObject("transactiontype").getBoolean("isprocedure");
            }

            if (!isoutbill) {
                // 这里只收集生产订单分录
                orderEntryIds.add(manTechnicsInfo.getDynamicObject("mftentryseq").getPkValue());
            }
        }
    }

}

/*
 * Runs after the audit or unaudit transaction of the process report bill. It first gathers the
 * distinct production order entry IDs from every "sumentry" row and has a remote mpdm service
 * recalculate used quantities for them. On audit only, it then turns eligible "subentryentity1"
 * rows into production inbound bills through a BOTP push and saves them. After that it raises one
 * "autosend" event per bill for rows that qualify for report auto direct send. onPreparePropertys
 * loads the quantity fields that the direct send step compares.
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

import kd.bd.mpdm.common.directsend.AutoDirectSendUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mmc.sfc.business.manuftech.PushMftManuInBillUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 工序汇报单-审核、反审核操作插件
 */
public class ProcessReportAfterOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(ProcessReportAfterOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The qualifyqty3 and qualifiedinqty3 fields added here are compared in the direct send
        // step of autoPushMftManuInBill, so they must be loaded with the bills.
        e.getFieldKeys().add("sumentry.ischargeoffed");
        e.getFieldKeys().add("subentryentity1.qualifiedinqty3");
        e.getFieldKeys().add("subentryentity1.qualifyqty3");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The "operatekey" option picks the branch below; any key other than "audit" or "unaudit"
        // does nothing.
        String operateKey = this.getOption().getVariableValue("operatekey");
        DynamicObject[] bills = e.getDataEntities();
        // A set, so two report rows on the same order entry (say entry 100) contribute the ID only
        // once to the recalculation.
        Set<Long> orderEntryIds = new HashSet<>(16);

        for (int i = 0; i < bills.length; i++) {
            DynamicObjectCollection sumEntries = bills[i].getDynamicObjectCollection("sumentry");
            // 表体
            for (DynamicObject sumEntry : sumEntries) {
                // Rows with no linked order entry are skipped rather than adding a null ID.
                if (sumEntry.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(sumEntry.getDynamicObject("manufactureentryid").getLong("id"));
                }
            }
        }
        List<Long> ids = new ArrayList<>(orderEntryIds);
        // Both audit and unaudit recalculate used quantities, because each one changes what has
        // been reported against the order; only audit also pushes inbound bills.
        switch (operateKey) {
            case "audit":
                culUseQty(ids);
                autoPushMftManuInBill(bills);
                break;
            case "unaudit":
                culUseQty(ids);
                break;
            default:
                break;
        }

        // The same array is handed back, so the bills leave this step unchanged.
        e.setDataEntities(bills);
    }

    /**
     * Calls IMftOrderService.batchCulUseQtyByOrderEntryId in bd/mpdm with the entry IDs and
     * "pom_mftorder", even when the list is empty. Any exception becomes a KDException whose text
     * is the message, or toString() when the message is null, so the failure aborts the operation.
     */
    private void culUseQty(List<Long> ids) {
        try {
            DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMftOrderService", "batchCulUseQtyByOrderEntryId",
                    new Object[] {ids, "pom_mftorder"});
        } catch (Exception ex) {
            throw new KDException(ex, new ErrorCode("MmcServiceOrderCloseOpAction",
                    ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        }
    }

    /**
     * 自动下推 生产入库单
     */
    public void autoPushMftManuInBill(DynamicObject[] bills) {
        // 事务类型必须具有生产车间自动出入库
        List<DynamicObject> autoWarehouseBills = Arrays.stream(bills)
            .filter(x -> null != x.getDynamicObject("transactiontype"))
            .filter(x -> x.getDynamicObject("transactiontype").getBoolean("isautowarehouse"))
            .collect(Collectors.toList());
        // The push arguments are built up front; they are used only if at least one row is
        // selected.
        PushArgs pushArgs = PushMftManuInBillUtils.buildPushArgs("sfc_processreportbill");
        List<ListSelectedRow> needPushRows = new ArrayList<>();
        for (DynamicObject bill : autoWarehouseBills) {
            DynamicObjectCollection sumEntry = bill.getDynamicObjectCollection("sumentry");
            // A row is pushed only when its storage point is enabled and it is not both
            // direct-send on the order entry and on the transaction type.
            for (DynamicObject entry : sumEntry) {
                // 排除直接发料
                if (entry.getBoolean("warehousepoint")// 启用入库点
                    && !(entry.getBoolean("manufactureentryid.directsend")// 生产订单分录-直接发料
                        && bill.getBoolean("transactiontype.reportautodirectsend"))) {// 事务类型-直接发料
                    DynamicObjectCollection inboundRows = entry.getDynamicObjectCollection("subentryentity1");
                    // Each sub-row becomes its own selected row (bill PK plus sub-entry PK), so
                    // the conversion works per sub-row. Two qualifying sumentry rows with three
                    // sub-rows each give six selected rows.
                    for (DynamicObject inboundRow : inboundRows) {
                        ListSelectedRow srcBill = new ListSelectedRow(bill.getPkValue());
                        // 表体标识
                        srcBill.setEntryEntityKey("subentryentity1");
                        // 表体主键
                        srcBill.setEntryPrimaryKeyValue(inboundRow.getPkValue());
                        needPushRows.add(srcBill);
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(needPushRows)) {
            pushArgs.setSelectedRows(needPushRows);
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            // A failed push returns at once, which skips both the save and the direct send step
            // below.
            if (!pushResult.isSuccess()) {
                return;
            }
            // 保存生产入库单
            PushMftManuInBillUtils.saveMftManuInBill(pushResult);
        }
        // 事务类型必须具有报工自动直接发料
        List<DynamicObject> reportAutoDirectsendDyns = Arrays.stream(bills)
            .filter(x -> null != x.getDynamicObject("transactiontype")
                && x.getDynamicObject("transactiontype").getBoolean("reportautodirectsend") && !x.getBoolean("ischargeoff"))
            .collect(Collectors.toList());
        // Only bills whose transaction type has report auto direct send and that are not
        // charge-offs (ischargeoff) reach this part.
        if (!reportAutoDirectsendDyns.isEmpty()) {
            Set<Long> orgIds =
                reportAutoDirectsendDyns.stream().map(x -> x.getLong("org.id")).collect(Collectors.toSet());
            // Orgs without a rule in the returned map are skipped at the containsKey check, so
            // their bills get an empty group map.
            Map<Long, Long> orgIdAndRuleId = AutoDirectSendUtils.getOrgIdAndRuleId("sfc_processreportbill", orgIds);
            // Keyed by bill PK, so each bill keeps its own groups and later gets its own event.
            Map<Object, Map<String, Set<Object>>> idAndMap = new HashMap<>(16);
            for (DynamicObject reportAutoDirectsendDyn : reportAutoDirectsendDyns) {
                Map<String, Set<Object>> orgAndEntryIds = new HashMap<>();
                Long orgId = reportAutoDirectsendDyn.getLong("org.id");
                if (orgIdAndRuleId.containsKey(orgId)) {
                    DynamicObjectCollection sumEntry = reportAutoDirectsendDyn.getDynamicObjectCollection("sumentry");
                    for (DynamicObject entry : sumEntry) {
                        if (AutoDirectSendUtils.isNeedDirectSend(entry, "sfc_processreportbill")) {
                            DynamicObjectCollection subentryentity1s =
                                entry.getDynamicObjectCollection("subentryentity1");
                            for (DynamicObject subentryentity : subentryentity1s) {
                                String matertype3 = subentryentity.getString("matertype3");
                                // Only sub-rows whose matertype3 is "C" (case ignored) are
                                // considered.
                                if ("C".equalsIgnoreCase(matertype3)) {
                                    // The qualified quantity must be positive and above the
                                    // quantity already stored in. For example, 10 against 4 is
                                    // included, while 4 against 4 and 0 against 0 are not.
                                    BigDecimal qualifyqty3 = subentryentity.getBigDecimal("qualifyqty3");
                                    BigDecimal qualifiedinqty3 = subentryentity.getBigDecimal("qualifiedinqty3");
                                    // 合格数量大于0且大于已入库合格数量的分录
                                    if (qualifyqty3.compareTo(BigDecimal.ZERO) > 0
                                        && qualifyqty3.compareTo(qualifiedinqty3) > 0) {
                                        // The group key is org-inwarehouseorg3-billPK, for example
                                        // "1-2-55". The value is a set of sumentry PKs, so several
                                        // sub-rows under one sumentry add that ID only once.
                                        orgAndEntryIds
                                            .computeIfAbsent(
                                                orgId + "-" + subentryentity.get("inwarehouseorg3") + "-"
                                                    + reportAutoDirectsendDyn.getPkValue(),
                                                fun -> new HashSet<>())
                                            .add(entry.getPkValue());
                                    }
                                }
                            }
                        }

                    }
                }
                // Bills with no qualifying rows are still stored with an empty map; the loop below
                // skips them.
                idAndMap.put(reportAutoDirectsendDyn.getPkValue(), orgAndEntryIds);

            }
            for (Map<String, Set<Object>> orgAndEntryIds : idAndMap.values()) {
                if (!orgAndEntryIds.isEmpty()) {
                    // 下发给mpdm
                    Map<String, Object> calparam = new HashMap<>(16);
                    calparam.put("appId", "sfc");
                    calparam.put("orgAndEntryIds", orgAndEntryIds);
                    calparam.put("orgIdAndRuleId", orgIdAndRuleId);
                    calparam.put("entityName", "sfc_processreportbill");

                    // The payload is serialized to JSON and published on
                    // "sfc_processreportbill.autosend", once per bill that has groups.
                    String jsonString = SerializationUtils.toJsonString(calparam);
                    // 触发事件
                    EventServiceHelper.triggerEventSubscribe("sfc_processreportbill.autosend", jsonString);
                }
            }
        }
    }
}

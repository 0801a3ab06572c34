/*
 * Runs inside the process plan bill's operation transaction to apply audit, unaudit and row status
 * changes, and for row release it notifies other services once the transaction work is done.
 * beginOperationTransaction picks a branch from the operatekey option. Audit seeds the first
 * operation of each group with its planned quantity and refreshes available stock. Unaudit zeroes
 * the summary quantities. Each row_* key goes through changeStatus with a target status and the
 * entry ids from operateOption. For row_release only, endOperationTransaction publishes an
 * autoCreateOrder event, and afterExecuteOperationTransaction passes selected released rows of
 * machining type 1002 to ManuftechUtil.autoPushOmApply.
 */
package kd.mmc.sfc.opplugin.manuftech;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.common.manuftech.utils.ChangeEntryStartOrCompletionTimeUtil;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.ChangeTechnicsBillEntryStatus;
import kd.mmc.sfc.common.manuftech.utils.CheckUtil;
import kd.mmc.sfc.common.manuftech.utils.ManuftechUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 工序计划操作插件：
 * 1、审核、反审核
 * 2、行状态变更
 */
public class ChangeManuftechBeginOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = this.getOption().getVariableValue("operatekey");
        DynamicObject[] bills = e.getDataEntities();
        switch (operateKey) {
            case "audit"://审核
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection oprentrys = bill.getDynamicObjectCollection("oprentryentity");
                    // Entries are grouped by their oprparent value, so each group gets its own
                    // first operation.
                    Map<String, List<DynamicObject>> manftechdata = oprentrys.stream().collect(Collectors.groupingBy(entry -> entry.getString("oprparent")));

                    // For a group with oprno "10", "20" and "30", the row numbered 10 is chosen.
                    // oprno is compared as an integer, so "9" sorts before "10", and a non-numeric
                    // oprno makes parseInt throw.
                    manftechdata.forEach((k,v) -> {
                        //  最小工序序号的投入数量等于计划加工数量
                        Optional<DynamicObject> optional = v.stream().min(Comparator.comparing(entry -> Integer.parseInt(entry.getString("oprno"))));

                        if (optional.isPresent()) {
                            DynamicObject entryRow = optional.get();
                            entryRow.set("oprtotalinqty", entryRow.get("oprqty"));
                            // The base-unit input quantity is converted from oprqty using the unit
                            // data OprUnitHelper builds for this bill and row, so the two input
                            // fields stay consistent.
                            entryRow.set("oprtotalinbaseqty", OprUnitHelper.getBaseQty(OprUnitHelper.getManftechMap(bill, entryRow), entryRow.getBigDecimal("oprqty")));
                        }
                    });
                }

                //  更新动态可用量
                ManuftechUtil.updateMftStock(bills);
                break;
            case "unaudit"://反审核
                for (DynamicObject bill : bills) {
                    // 清空加工序汇总投入
                    DynamicObjectCollection oprentrys = bill.getDynamicObjectCollection("oprentryentity");
                    // Every row is cleared, not only the first of each group, so input and output
                    // totals in both units go back to 0 whatever audit or later reporting had
                    // written.
                    for (DynamicObject entry : oprentrys) {
                        entry.set("oprtotalinqty", 0);
                        entry.set("oprtotaloutqty", 0);
                        entry.set("oprtotalinbaseqty", 0);
                        entry.set("oprtotaloutbaseqty", 0);
                    }
                }
                break;
            // Each row operation passes changeStatus a target status letter, a cancel flag and its
            // own key. Cancel and uncancel pass an empty status. A step and its reverse share a
            // letter, e.g. row_confirm and row_unconfirm both pass C, so the direction comes only
            // from the operation key.
            case "row_cancel"://行取消
                changeStatus("", true, "row_cancel", bills);
                break;
            case "row_uncancel"://行撤销取消
                changeStatus("", false, "row_uncancel", bills);
                break;
            case "row_confirm": //行确认
                changeStatus("C", false, "row_confirm", bills);
                break;
            case "row_release": //行下达
                changeStatus("D", false, "row_release", bills);
                break;
            case "row_start": //行开始加工
                changeStatus("E", false, "row_start", bills);
                break;
            case "row_finish": //行完工
                changeStatus("F", false, "row_finish", bills);
                break;
            case "row_closed": //行关闭
                changeStatus("G", false, "row_closed", bills);
                break;
            case "row_unconfirm"://行反确认
                changeStatus("C", false, "row_unconfirm", bills);
                break;
            case "row_unrelease"://行反下达
                changeStatus("D", false, "row_unrelease", bills);
                break;
            case "row_unstart"://行反开工
                changeStatus("E", false, "row_unstart", bills);
                break;
            case "row_unfinish"://行反完工
                changeStatus("F", false, "row_unfinish", bills);
                break;
            case "row_unplan":
                changeStatus("B", false, "row_unplan", bills);
                break;
            // delete and any key not listed make no entry changes here, but still reach
            // updateSFCManuftech below.
            case "delete":
            default:
                break;
        }

        //更新工序加工单状态
        ManuftechUtil.updateSFCManuftech(bills);

        // 重新代入上下文对象，更改才能生效
        e.setDataEntities(bills);
    }


    /**
     * Stamps start or completion times on the selected rows, then changes their status. It returns
     * without doing anything when operateOption is null or empty, or when bills is null. Both
     * utilities get the same bills array, so their changes land on the entities that
     * beginOperationTransaction passes back.
     */
    private void changeStatus(String status, boolean isCancel, String operateKey, DynamicObject[] bills) {
        String optionValue = this.getOption().getVariableValue("operateOption");
        if (optionValue==null || "".equals(optionValue) || bills==null) {
            return;
        }
        // operateOption holds a JSON array of entry ids. For example, "[101,102,101]" gives the
        // list 101, 102, 101, which the HashSets below reduce to {101,102}.
        List<Long> entryIds = JSON.parseArray(optionValue, Long.class);
        // The current time sits in the thread cache under pom_mftorder-startworktime only for the
        // two calls below, and is removed right after them.
        ThreadCache.put("pom_mftorder-startworktime", new Date());
        ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTime(new Date(), operateKey, Sets.newHashSet(entryIds),bills);
        ChangeTechnicsBillEntryStatus.changeEntryStatus2(status, isCancel, operateKey, Sets.newHashSet(entryIds), bills);
        ThreadCache.remove("pom_mftorder-startworktime");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operateKey = this.getOption().getVariableValue("operatekey");
        DynamicObject[] bills = e.getDataEntities();
        // Only row_release triggers the event. Subscribers get the bill ids, the selected entry
        // ids, the operation key and the app id as one JSON string.
        if (StringUtils.equals("row_release", operateKey)) { //行下达
            // 触发行下达物料需求的事件
            String optionValue = this.getOption().getVariableValue("operateOption");
            Map<String, Object> calparam = new HashMap<>(16);
            calparam.put("operate", operateKey);
            // businesskey is the comma-joined set of bill ids, so a duplicate id appears once and
            // the order follows the set. For example, bills 11 and 12 give "11,12" or "12,11".
            calparam.put("businesskey", (Joiner.on(",").skipNulls().join(
                    Arrays.stream(bills).map(o -> o.getString("id")).collect(Collectors.toSet()))));
            // The entry ids are read as strings from the same operateOption JSON that changeStatus
            // reads as longs.
            calparam.put("oprentryids", JSON.parseArray(optionValue, String.class));
            calparam.put("appId", "sfc");
            String eventParam = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("autoCreateOrder", eventParam);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operateKey = this.getOption().getVariableValue("operatekey");
        DynamicObject[] bills = e.getDataEntities();
        // Runs for row_release only. It returns early when nothing is selected or no selected row
        // qualifies, so autoPushOmApply is only called with a non-empty id set.
        if (StringUtils.equals("row_release", operateKey)) { //行下达
            String optionValue = this.getOption().getVariableValue("operateOption");
            Set<Object> entryInIds = new HashSet<>(16);
            List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(optionValue);
            if (CollectionUtils.isEmpty(selectedEntryIds)) {
                return;
            }
            for (DynamicObject bill : bills) {
                DynamicObjectCollection oprentryentities = bill.getDynamicObjectCollection("oprentryentity");
                for (DynamicObject oprentryentity : oprentryentities) {
                    // Each bill carries all its rows, so rows outside the operation's selection
                    // are skipped here.
                    if (!selectedEntryIds.contains(oprentryentity.getPkValue())) {
                        continue;
                    }
                    // 只处理加工类型为 1002 且状态为已下达的选中行
                    if (!StringUtils.equals("1002", oprentryentity.getString("machiningtype")) || !StringUtils.equals("D", oprentryentity.getString("oprstatus"))){
                        continue;
                    }
                    // Ids go into a set, so a row is passed only once.
                    entryInIds.add(oprentryentity.get("id"));
                }
            }
            if (CollectionUtils.isEmpty(entryInIds)) {
                return;
            }

            // Called once for all bills with the collected row ids, naming the oprentryentity
            // entry and the value B.
            ManuftechUtil.autoPushOmApply(bills, "B", "oprentryentity", entryInIds);
        }
    }
}

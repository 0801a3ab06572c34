/*
 * Runs after save and fixes serial-number records for rework report rows. It collects the rework
 * rows and finds earlier rework reports on the same order, order entry, process sequence and
 * operation. It reads the remaining rework quantity from the matching process card operations and
 * loads the serial relations of all these report rows. Serials whose latest inspect type across
 * those earlier reports is REWORK are reset to REWORK in the current row. When the row's completed
 * quantity equals the remaining rework quantity, the row's other serials are deleted with direct
 * SQL on the "scm" route.
 */
package kd.mmc.sfc.opplugin.processreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @classname: ProcessReportNewSaveOp
 * @description: 工序返工汇报重置拆分单已完工序列号状态（REWORK）逻辑处理
 **/
public class ProcessReportNewSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //拆分单已完工序列号重置	
        synReworkSnStatus(dataEntities);
    }

    private void synReworkSnStatus(DynamicObject[] dataEntities) {
        // The lists are filled in step with the rework rows and serve only as IN-filter values, so
        // duplicates in them are harmless.
        Set<Long> billIds = new HashSet<>(dataEntities.length);
        List<Long> entryIds = new ArrayList<>(dataEntities.length);
        List<String> orderIds = new ArrayList<>(dataEntities.length);
        List<Long> orderEntryIds = new ArrayList<>(dataEntities.length);
        List<String> processStrs = new ArrayList<>(dataEntities.length);
        List<String> oprNos = new ArrayList<>(dataEntities.length);
        // Maps "reportId_entryId" to "orderId_orderEntryId_processseq_oprno". For example, bill 10
        // row 11 on order 7, entry 8, process "1", oprno "10" gives "10_11" mapped to "7_8_1_10".
        Map<String, String> billIdEntryId_orderIdEntryIdProcessOprNo = new HashMap<>(dataEntities.length);

        //存储同订单、同工序的已审核工序返工汇报单
        Map<String, List<String>> orderIdEntryIdProcessOprNo_reports = new HashMap<>(dataEntities.length);
        //工序卡片工序对应工序返工汇报总完工基本数量-已审核工序返工汇报单基本完工数量之和
        Map<String, Long> oprentryId_reworkQty = new HashMap<>();

        // Process card operation entry IDs of the rework rows; they are used later to read
        // remaining rework quantities.
        List<Long> oprEntryIds = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : entrys) {
                // Only rows flagged as rework reports are collected; other rows are ignored
                // throughout.
                if (entry.getBoolean("isreworkreport")) {
                    Long reportId = dataEntity.getLong("id");
                    Long reportEntryId = entry.getLong("id");
                    String orderId = entry.getString("manufactureid");
                    // A missing order entry becomes 0, which then appears in both the key and the
                    // filter.
                    Long orderEntryId = entry.getDynamicObject("manufactureentryid") != null ? entry.getDynamicObject("manufactureentryid")
                            .getLong("id") : 0L;
                    String processStr = entry.getString("processseq");
                    String oprNo = entry.getString("oprno");
                    String oprentryid = entry.getString("oprentryid");
                    billIds.add(reportId);
                    entryIds.add(reportEntryId);
                    orderIds.add(orderId);
                    orderEntryIds.add(orderEntryId);
                    processStrs.add(processStr);
                    oprNos.add(oprNo);

                    billIdEntryId_orderIdEntryIdProcessOprNo.put(reportId + "_" + reportEntryId, orderId + "_" + orderEntryId + "_" + processStr + "_" + oprNo);
                    // Rows with an empty oprentryid are not added, so no quantity is fetched for
                    // them and their serials are never deleted.
                    if (StringUtils.isNotEmpty(oprentryid)) {
                        oprEntryIds.add(Long.parseLong(oprentryid));
                    }
                }
            }
        }
        // With no rework rows there is nothing to sync.
        if (orderIds.isEmpty()) {
            return;
        }
        // Each column is filtered by its own IN list, which can match combinations that no current
        // row has; the exact four-part key check below removes those.
        QFilter billFilter = new QFilter("sumentry.manufactureid", "in", orderIds);
        billFilter.and(new QFilter("sumentry.manufactureentryid", "in", orderEntryIds));
        billFilter.and(new QFilter("sumentry.checkreworkbaseqty", ">", 0));
        // Only bills in status "C" with a positive checkreworkbaseqty are taken, which the
        // comments above describe as audited rework reports.
        billFilter.and(new QFilter("billstatus", "=", "C"));
        billFilter.and(new QFilter("sumentry.processseq", "in", processStrs));
        billFilter.and(new QFilter("sumentry.oprno", "in", oprNos));

        // Sorted by audit date ascending, so each key's list below is in audit order;
        // getLastedSnStatus relies on this.
        DynamicObjectCollection reports = QueryServiceHelper.query("sfc_processreportbill", "id,sumentry.id,"
                        + "sumentry.manufactureid as manufactureid,sumentry.manufactureentryid as manufactureentryid,"
                        + "sumentry.processseq as processseq,"
                        + "sumentry.oprno as oprno",
                new QFilter[]{billFilter}, "auditdate asc");
        for (DynamicObject report : reports) {

            String orderId = report.getString("manufactureid");
            String orderEntryId = report.getString("manufactureentryid");
            String processStr = report.getString("processseq");
            String oprNo = report.getString("oprno");

            String key = orderId + "_" + orderEntryId + "_" + processStr + "_" + oprNo;
            // Only report rows whose full key equals some current row's key are kept. Their IDs
            // join billIds and entryIds so that their serials are loaded too.
            if (billIdEntryId_orderIdEntryIdProcessOprNo.containsValue(key)) {
                Long reportId = report.getLong("id");
                Long reportEntryId = report.getLong("sumentry.id");
                billIds.add(reportId);
                entryIds.add(reportEntryId);
                orderIdEntryIdProcessOprNo_reports.computeIfAbsent(key, k -> new ArrayList<>()).add(reportId + "_" + reportEntryId);
            }
        }
        // Reads the process card operations of the collected oprentryid values.
        QFilter sfcFilter = new QFilter("oprentryentity.id", "in", oprEntryIds);
        DynamicObjectCollection sfcs = QueryServiceHelper.query("sfc_manftech",
                "oprentryentity.id,oprentryentity.oprtotalreworkbaseqty as oprtotalreworkbaseqty,oprentryentity.reworkreportbaseqty as reworkreportbaseqty",
                new QFilter[]{sfcFilter});
        for (DynamicObject sfc : sfcs) {
            String oprentryid = sfc.getString("oprentryentity.id");
            // Remaining rework quantity is total rework base quantity minus already reported,
            // truncated to a long. For example, 10 minus 4 gives 6, and 5.7 would become 5.
            BigDecimal qty = sfc.getBigDecimal("oprtotalreworkbaseqty").subtract(sfc.getBigDecimal("reworkreportbaseqty"));
            oprentryId_reworkQty.put(oprentryid, qty.longValue());
        }

        // Bill and entry IDs are filtered independently; grouping by "billid_entryid" below pairs
        // them back up.
        QFilter snFilter = new QFilter("billid", "in", billIds);
        snFilter.and(new QFilter("entryid", "in", entryIds));
        DynamicObjectCollection sns = QueryServiceHelper.query("sbs_billsnrelation_mmc", "billid,entryid,"
                        + "entryentity.id,entryentity.snnumber as snnumber,entryentity.inspecttype as inspecttype",
                snFilter.toArray());

        if (!sns.isEmpty()) {
            List<Object> needUpdateReworkSnEntryIds = new ArrayList<>();
            List<Object> needDelSnEntryIds = new ArrayList<>();
            Map<String, List<DynamicObject>> snObjs = sns.stream()
                    .collect(Collectors.groupingBy(k -> k.getString("billid") + "_" + k.getString("entryid")));
            // This walks all sumentry rows of the saved bills. Non-rework rows have no mapped key,
            // so their report list is null and they are skipped.
            for (DynamicObject report : dataEntities) {
                DynamicObjectCollection entrys = report.getDynamicObjectCollection("sumentry");
                for (DynamicObject entry : entrys) {
                    //当前汇报行完工数量                    
                    Long baseQty = entry.getBigDecimal("completbaseqty") != null ? entry.getBigDecimal("completbaseqty").longValue() : 0L;
                    //当前汇报行父标识
                    String key = report.getLong("id") + "_" + entry.getLong("id");
                    // Used to look up the remaining rework quantity for this row's process card
                    // operation.
                    String oprentryid = entry.getString("oprentryid");
                    // 当前汇报行在 sumentry.processseq + "_" + sumentry.oprno 维度下所有已经审核的工序返工汇报单父标识
                    String processOprKey = billIdEntryId_orderIdEntryIdProcessOprNo.get(key);
                    List<String> auditReworkReportIds = orderIdEntryIdProcessOprNo_reports.get(processOprKey);
                    // Work is done only if the current row has serials and at least one matching
                    // earlier rework report exists.
                    if (snObjs.containsKey(key) && auditReworkReportIds != null && !auditReworkReportIds.isEmpty()) {
                        List<String> reworkSnNumbers = new ArrayList<>();
                        //来源单据（审核） 下所有sn同一sn序列号 最新的inspecttype是REWORK的sn
                        Map<String, String> lastedSnStatus = getLastedSnStatus(auditReworkReportIds, snObjs);
                        for (Map.Entry<String, String> lastedSnStatusEntry : lastedSnStatus.entrySet()) {
                            //最新的inspecttype是REWORK的sn
                            if ("REWORK".equals(lastedSnStatusEntry.getValue())) {
                                reworkSnNumbers.add(lastedSnStatusEntry.getKey());
                            }
                        }
                        //当前汇报行中需要改为REWORK父标识
                        List<Long> snEntryIds = snObjs.get(key).stream().filter(k -> reworkSnNumbers.contains(k.getString("snnumber")))
                                .map(k -> k.getLong("entryentity.id"))
                                .collect(Collectors.toList());
                        // Current-row serials whose latest earlier status is REWORK are queued for
                        // the update.
                        needUpdateReworkSnEntryIds.addAll(snEntryIds);

                        // 删除必要条件：当前工序卡片下所有工序返工汇报单可完全完工
                        // 若当前审核后的数量-当前工序卡片工序对应工序返工汇报总完工基本数量-已审核工序返工汇报单基本完工数=0
                        if (Objects.equals(baseQty, oprentryId_reworkQty.get(oprentryid))) {
                            // The current row's serials that are not in the rework list are queued
                            // for deletion.
                            needDelSnEntryIds.addAll(snObjs.get(key).stream().filter(k -> !reworkSnNumbers.contains(k.getString("snnumber")))
                                    .map(k -> k.getLong("entryentity.id")).collect(Collectors.toList()));
                        }
                    }
                }
            }
            //将序列号检验类型更新为REWORK，并删除其余序列号记录
            if (!needUpdateReworkSnEntryIds.isEmpty()) {
                // Sets finspecttype to REWORK by fentryid directly in t_sbs_billsqnrelation_e.
                SqlBuilder updateSql = new SqlBuilder();
                updateSql.appendIn("update t_sbs_billsqnrelation_e  set  finspecttype='REWORK' " + " where fentryid ", needUpdateReworkSnEntryIds);
                DB.execute(DBRoute.of("scm"), updateSql);
            }
            if (!needDelSnEntryIds.isEmpty()) {
                // Deletes the queued serial rows from the same table by fentryid.
                SqlBuilder deleteSql = new SqlBuilder();
                deleteSql.appendIn("delete from t_sbs_billsqnrelation_e" + " where fentryid ", needDelSnEntryIds);
                DB.execute(DBRoute.of("scm"), deleteSql);
            }
        }
    }

    /**
     * 查找 对应的最新审核的工序返工汇报单信息
     */
    private Map<String, String> getLastedSnStatus(List<String> auditReworkReportIds, Map<String, List<DynamicObject>> snObjs) {
        // Walks the report IDs in audit-date order, so a later report overwrites an earlier status
        // for the same serial. A serial with type X in the first report and Y in the second ends
        // as Y.
        Map<String, String> sn_status = new HashMap<>();
        //已审核的工序返工汇报单关联的sn列表(按审核时间正序)
        for (String auditReworkReportId : auditReworkReportIds) {
            List<DynamicObject> auditReworkReportSns = snObjs.get(auditReworkReportId);
            // Report rows that have no serial relations are skipped.
            if (auditReworkReportSns != null) {
                auditReworkReportSns.forEach(k -> {
                    sn_status.put(k.getString("snnumber"), k.getString("inspecttype"));
                });
            }
        }
        return sn_status;
    }

}

/*
 * Validates a routing change bill before it is saved or submitted. It checks the header fields,
 * the process sequence rows, the operation rows and each operation's activity subrows. For every
 * failed rule it adds a localized error message to that bill and keeps checking, so one bill can
 * collect many errors in one pass. The method works in two passes. The first gathers work center
 * keys from every bill in the batch and loads them with one lookup. The second runs the per-bill
 * checks and reuses that loaded map for the activity quantity rule. Nothing runs when the
 * operation option isFromAudit is "true".
 */
package kd.mmc.sfc.opplugin.xmanuftech.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @desc 工艺路线-业务验证
 */
public class XManuFtechDataValidator extends AbstractValidator {

    /**
     * Called once by the validation framework for the whole batch in dataEntities. Each
     * addErrorMessage marks only the bill at index i, so one bill's errors never block the others
     * in the batch.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void validate() {
        // Falls back to "false" when the option is absent. Only the exact lowercase string "true"
        // skips validation, so a value such as "TRUE" still runs every check.
        String isFromAudit = this.getOption().getVariableValue("isFromAudit", "false");
        if ("true".equals(isFromAudit)) {
            return;
        }
        // The set removes duplicates across all bills. A work center used by ten operations in
        // three bills is looked up once.
        Set<Object> workCenterIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            // Operations with no work center are filtered out here rather than failing. They are
            // reported later by the per-operation null check.
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("oprentryentity");
            //工作中心信息缓存
            workCenterIds.addAll(collection.stream().filter(x -> x.getDynamicObject("oprworkcenter") != null).map(x -> x.getDynamicObject("oprworkcenter").getPkValue()).collect(Collectors.toSet()));
        }
        // Must be built before the second loop. The loop passes this map to
        // QueryOrderUtil.queryWorkCenter for each operation, which avoids a separate query per
        // row.
        Map<Object, DynamicObject> workCenter = WorkcenterQueryHelper.getDataCacheBySet(workCenterIds);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            // Header organization, compared with each operation's processing organization in the
            // machining-type rule further down. When it is null, that rule is skipped for every
            // operation of this bill.
            DynamicObject orgObject = dataEntity.getDynamicObject("org");
            // The header checks are independent of each other, so a bill missing all four fields
            // gets four separate messages.
            if (StringUtils.isBlank(dataEntity.getString("billno"))) {
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("请填写“单据编号”。", "XManuFtechDataValidator_0", "mmc-sfc-opplugin", new Object[]{}));
            }
            if (StringUtils.isBlank(dataEntity.getString("reason"))) {
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("请填写“变更原因”。", "XManuFtechDataValidator_1", "mmc-sfc-opplugin", new Object[]{}));
            }
            if (dataEntity.getDynamicObject("transactiontype") == null) {
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("请填写“事务类型”。", "XManuFtechDataValidator_2", "mmc-sfc-opplugin", new Object[]{}));
            }
            if (dataEntity.getDate("changedate") == null) {
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("请填写“变更日期”。", "XManuFtechDataValidator_3", "mmc-sfc-opplugin", new Object[]{}));
            }
            DynamicObjectCollection proEntry = dataEntity.getDynamicObjectCollection("proentryentity");
            DynamicObjectCollection oprEntry = dataEntity.getDynamicObjectCollection("oprentryentity");
            // An empty sequence or operation list is reported, but the loops below still run over
            // the empty collection, so no row-level messages follow for it.
            if (CollectionUtils.isEmpty(proEntry)) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列信息不允许为空。", "XManuFtechDataValidator_4", "mmc-sfc-opplugin", new Object[]{})));
            }
            if (CollectionUtils.isEmpty(oprEntry)) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序列表信息不允许为空。", "XManuFtechDataValidator_5", "mmc-sfc-opplugin", new Object[]{})));
            }
            //按加工组织分组内协加工工序，收集同一组织下有多条的分组
            Map<DynamicObject, List<DynamicObject>> orgMap = oprEntry.stream().filter(x -> "1003".equals(x.getString("machiningtype")) && x.getDynamicObject("oprorg") != null).collect(Collectors.groupingBy(x -> x.getDynamicObject("oprorg")));
            Map<DynamicObject, List<DynamicObject>> dataMap = new HashMap<>(16);
            orgMap.forEach((k, v) -> {
                if (v.size() > 1) {
                    dataMap.put(k, v);
                }
            });
            // Each process sequence row is checked for a name, for at least one child operation
            // and, depending on its type, for its flow fields. Messages identify the row by its
            // processseq code.
            for (DynamicObject object : proEntry) {
                if (StringUtils.isBlank(object.getString("processseqname"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“序列名称”不能为空。", "XManuFtechDataValidator_7", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("processseq")));
                }

                // The set of sequence codes that operations point to through oprparent. It is
                // built from the whole operation list, so it holds the same content for every
                // sequence row. For example, sequence S passes when any operation has oprparent S,
                // and sequence T fails when no operation names it.
                Set<String> usedOprParents = oprEntry.stream().filter(x -> StringUtils.isNotBlank(x.getString("oprparent"))).map(x -> x.getString("oprparent")).collect(Collectors.toSet());
                if (!usedOprParents.contains(object.getString("processseq"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）至少录入一条工序。", "XManuFtechDataValidator_8", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("processseq")));
                }
                //类型为A、D的工序序列不校验并行关系和转入转出工序
                if (!"A".equals(object.getString("processseqtype")) && !"D".equals(object.getString("processseqtype"))) {
                    // The relation, output and input checks below are separate. A row missing all
                    // three gets three messages.
                    if (StringUtils.isBlank(object.getString("processrelation"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“并行关系”不能为空。", "XManuFtechDataValidator_9", "mmc-sfc-opplugin", new Object[]{}),
                                object.getString("processseq")));
                    }
                    if (StringUtils.isBlank(object.getString("processoutput"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“转出工序”不能为空。", "XManuFtechDataValidator_10", "mmc-sfc-opplugin", new Object[]{}),
                                object.getString("processseq")));
                    }
                    if (StringUtils.isBlank(object.getString("processinput"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“转入工序”不能为空。", "XManuFtechDataValidator_11", "mmc-sfc-opplugin", new Object[]{}),
                                object.getString("processseq")));
                    }
                    // NumberUtils.toInt turns blank or non-numeric text into 0. With input 10 and
                    // output 20 the row fails, and with input 30 and output 20 it passes. Equal
                    // values pass. A blank input against output 20 compares 0 < 20, so it adds
                    // this message on top of the blank-field message.
                    if (NumberUtils.toInt(object.getString("processinput")) < NumberUtils.toInt(object.getString("processoutput"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“转入工序”不能小于“转出工序”。", "XManuFtechDataValidator_12", "mmc-sfc-opplugin", new Object[]{}),
                                object.getString("processseq")));
                    }
                }
            }
            // Each operation row is checked on its own. Every message names the row by its parent
            // sequence (oprparent) and operation number (oprno), so duplicate operation numbers in
            // different sequences stay distinguishable.
            for (DynamicObject object : oprEntry) {
                if (object.getDynamicObject("oprorg") == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“加工组织”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_13", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                if (object.getDynamicObject("oprworkcenter") == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工作中心”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_14", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                if (StringUtils.isBlank(object.getString("oprdescription"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序说明”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_15", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                if (object.getDynamicObject("oprctrlstrategy") == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序控制策略”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_16", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                if (object.getDynamicObject("oprunit") == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“工序单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_17", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                if (object.getDynamicObject("headunit") == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_25", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                // The upper and lower report ratios fail when null or negative, and zero is
                // accepted. For example, -0.5 fails while 0 and 1.2 pass.
                if (object.get("upperratio") == null || object.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“汇报上限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_18", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                if (object.get("floorratio") == null || object.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“汇报下限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_19", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                // The head and operation quantities fail only when null or equal to zero.
                // compareTo ignores scale, so 0.00 also fails, while a negative value such as -1
                // passes because only equality with zero is tested.
                if (object.get("headqty") == null || object.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_20", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                if (object.get("operationqty") == null || object.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_21", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                String machiningType = object.getString("machiningtype");
                // Machining type 1002 (outsourced processing) needs a purchase organization. The
                // test uses raw get, so any non-null value satisfies it.
                if ("1002".equals(machiningType) && object.get("purchaseorg") == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("委外加工的工序，“采购组织”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_26", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                // Type 1004 (unrestricted) is rejected outright, whatever the other fields hold.
                if (StringUtils.equals("1004", machiningType)) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“加工类型”不能为“不限制”（工序序列：%1$s；工序号：%2$s），请修改。", "SFCManuftechValidator_140", "mmc-sfc-opplugin", new Object[]{}),
                            object.getString("oprparent"), object.getString("oprno")));
                }
                String oprparent = object.getString("oprparent");
                DynamicObject oprOrg = object.getDynamicObject("oprorg");
                // The organization rule splits on type. For 1003 the operation's organization must
                // differ from the header organization, and for every other type, including blank,
                // it must match. The comparison is skipped when either side is null, since a
                // missing operation organization is already reported above.
                if (StringUtils.equals("1003", machiningType)) {//内协加工
                    if (orgObject != null && oprOrg != null && Objects.equals(oprOrg, orgObject)) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("工序的“加工类型”为“内协加工”（工序序列：%1$s；工序号：%2$s），“加工组织”不能与表头中“生产组织”一致，请修改。", "XManuFtechDataValidator_22", "mmc-sfc-opplugin", new Object[]{}), oprparent,
                                        object.getString("oprno")));
                    }
                } else {
                    if (orgObject != null && oprOrg != null && !Objects.equals(oprOrg, orgObject)) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("工序的“加工类型”不为“内协加工”（工序序列：%1$s；工序号：%2$s），“加工组织”须与表头中“生产组织”一致，请修改。", "XManuFtechDataValidator_23", "mmc-sfc-opplugin", new Object[]{}), oprparent,
                                        object.getString("oprno")));
                    }
                }
                // Inspection type is required on every operation, whatever its machining type.
                if (StringUtils.isBlank(object.getString("inspectiontype"))) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("“检验方式”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_27", "mmc-sfc-opplugin", new Object[]{}),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // The control method is required only when the firstinspection flag is set. An
                // unflagged operation with a blank control method passes.
                if (object.getBoolean("firstinspection") && StringUtils.isBlank(object.getString("firstinspectioncontrol"))) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("工序启用首检，“检验控制方式”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_28", "mmc-sfc-opplugin", new Object[]{}),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // Each of the four time-window checks runs only when both dates are present, so a
                // single filled date never fails. Date.after is strict: an earliest begin of 10:00
                // against a latest begin of 09:00 fails, but 10:00 against 10:00 passes.
                if (object.getDate("oprearliestbegintime") != null && object.getDate("oprlatestbegintime") != null && object.getDate("oprearliestbegintime").after(object.getDate("oprlatestbegintime"))) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("工序的“最早开工时间”须早于等于“最晚开工时间”（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_29", "mmc-sfc-opplugin", new Object[]{}),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // Same pattern for the finish window: the earliest finish may equal the latest
                // finish but not come after it.
                if (object.getDate("oprearliestfinishtime") != null && object.getDate("oprlatestfinishtime") != null && object.getDate("oprearliestfinishtime").after(object.getDate("oprlatestfinishtime"))) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("工序的“最早完工时间”不能晚于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_30", "mmc-sfc-opplugin", new Object[]{}),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // Cross-check inside the earliest pair: the operation cannot earliest-begin after
                // it can earliest-finish.
                if (object.getDate("oprearliestbegintime") != null && object.getDate("oprearliestfinishtime") != null && object.getDate("oprearliestbegintime").after(object.getDate("oprearliestfinishtime"))) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("工序的“最早开工时间”须早于等于“最早完工时间”（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_31", "mmc-sfc-opplugin", new Object[]{}),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // Cross-check inside the latest pair, with the same strict comparison and the same
                // skip when either date is empty.
                if (object.getDate("oprlatestbegintime") != null && object.getDate("oprlatestfinishtime") != null && object.getDate("oprlatestbegintime").after(object.getDate("oprlatestfinishtime"))) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("工序的“最晚开工时间”须早于等于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_32", "mmc-sfc-opplugin", new Object[]{}),
                                    object.getString("oprparent"), object.getString("oprno")));
                }
                // An empty activity list is reported here. The loop below then runs zero times for
                // that operation.
                DynamicObjectCollection subEntryCol = object.getDynamicObjectCollection("actsubentryentity");
                if (CollectionUtils.isEmpty(subEntryCol)) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("工序至少录入一条工序活动（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_24", "mmc-sfc-opplugin", new Object[]{}), oprparent,
                                    object.getString("oprno")));
                }
                // The returned map is keyed by activity primary key, with a Boolean per key. It is
                // built from this operation together with the cached work centers loaded at the
                // start, and only activities mapped to true must carry a positive base quantity.
                Map<Object, Boolean> queryWorkCenter = QueryOrderUtil.queryWorkCenter(object, workCenter);
                // k is zero-based, so messages print k + 1 to show the one-based subrow number the
                // user sees.
                for (int k = 0; k < subEntryCol.size(); k++) {
                    DynamicObject subObj = subEntryCol.get(k);
                    // A blank process stage is reported per activity row, independently of the
                    // checks that follow.
                    if (StringUtils.isBlank(subObj.getString("processstage"))) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("工序活动分录第%3$s行“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_33", "mmc-sfc-opplugin", new Object[]{}),
                                        object.getString("oprparent"), object.getString("oprno"), k + 1));
                    }

                    // The quantity rule sits in the else branch, so a row with no activity gets
                    // only the missing-code message and no quantity check.
                    if (subObj.getDynamicObject("actactivity") == null) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("工序活动分录第%3$s行“活动编码”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_34", "mmc-sfc-opplugin", new Object[]{}),
                                        object.getString("oprparent"), object.getString("oprno"), k + 1));

                    } else if (queryWorkCenter.containsKey(subObj.getDynamicObject("actactivity").getPkValue()) &&
                            queryWorkCenter.get(subObj.getDynamicObject("actactivity").getPkValue()) && BigDecimal.ZERO.compareTo(subObj.getBigDecimal("actqty")) >= 0) {
                        // Reached when the activity's key maps to true and actqty is zero or
                        // negative. For example, 0 and -2 fail and 0.5 passes. Keys absent from
                        // the map, or mapped to false, skip this rule.
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("工序活动分录第%3$s行“基本数量”须大于0（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_35", "mmc-sfc-opplugin", new Object[]{}),
                                        object.getString("oprparent"), object.getString("oprno"), k + 1));
                    }
                    // The unit of measure is required on every activity row, regardless of the
                    // work center result.
                    if (subObj.getDynamicObject("actunit") == null) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("工序活动分录第%3$s行“计量单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_36", "mmc-sfc-opplugin", new Object[]{}),
                                        object.getString("oprparent"), object.getString("oprno"), k + 1));
                    }
                    // Two separate formula fields, actstandardformula and actstandardformula1, are
                    // each required. They share one message text, so a row missing both shows the
                    // same message twice.
                    if (subObj.getDynamicObject("actstandardformula") == null) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_37", "mmc-sfc-opplugin", new Object[]{}),
                                        object.getString("oprparent"), object.getString("oprno"), k + 1));
                    }
                    if (subObj.getDynamicObject("actstandardformula1") == null) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "XManuFtechDataValidator_37", "mmc-sfc-opplugin", new Object[]{}),
                                        object.getString("oprparent"), object.getString("oprno"), k + 1));
                    }
                    // The planned begin may equal the planned finish but not follow it. This
                    // message orders its arguments differently from the others: the row number is
                    // %1$d, then the sequence and the operation number.
                    if (subObj.getDate("actplanbegintime") != null && subObj.getDate("actplanfinishtime") != null && subObj.getDate("actplanbegintime").after(subObj.getDate("actplanfinishtime"))) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("工序计划活动分录第%1$d行“计划开始时间”须早于等于“计划结束时间”（工序序列：%2$s；工序号：%3$s）。", "XManuFtechDataValidator_38", "mmc-sfc-opplugin", new Object[]{}),
                                        k + 1, object.getString("oprparent"), object.getString("oprno")));
                    }
                }
            }
        }
    }
}

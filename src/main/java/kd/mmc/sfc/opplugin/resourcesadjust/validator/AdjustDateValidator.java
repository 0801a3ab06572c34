/*
 * Blocks saving or auditing of a resource adjustment document when a plan activity would end with
 * a negative quantity. It sums adjustactualqty per referenced report activity row across all
 * documents in the batch, the same way the audit operation does. It then reads the current
 * repactualqty of those plan activity rows straight from the database, and reports every
 * adjustment row whose current quantity plus summed adjustment falls below zero. Only for audit,
 * it also rejects documents whose bookdate is on or before the accounting organisation's close
 * date.
 */
package kd.mmc.sfc.opplugin.resourcesadjust.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.AcctOrgCloseDateUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class AdjustDateValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Only the second check depends on this key: the close-date check runs only when it is
        // "audit".
        String operate = this.getOperateKey();

        List<DynamicObject> adjustRows = new ArrayList<>(10);
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            // Like the audit operation, this drops unlinked (non-positive) manftechentry ids and
            // flattens every adjustment row from every document into one list.
            oprEntryIds.addAll(dataEntities[i].getDataEntity().getDynamicObjectCollection("sumentry").stream().filter(x -> x.getLong("manftechentry") > 0).map(x -> x.getLong("manftechentry")).collect(Collectors.toSet()));
            DynamicObjectCollection sumEntry = dataEntities[i].getDataEntity().getDynamicObjectCollection("sumentry");
            for (DynamicObject sumRow : sumEntry) {
                DynamicObjectCollection repSubEntryEntity = sumRow.getDynamicObjectCollection("repsubentryentity");
                if (CollectionUtils.isNotEmpty(repSubEntryEntity)) {
                    adjustRows.addAll(repSubEntryEntity);
                }
            }
        }
        //根据汇报实际活动合并调整实际总量
        Map<Long, List<DynamicObject>> adjustRowsByActivity = adjustRows.stream().collect(Collectors.groupingBy(x -> x.getLong("reportactentity")));
        // Holds the total adjustment per report activity row id; a groupingBy group is never
        // empty, so get() on the reduce result always has a value.
        Map<Long, BigDecimal> adjustQtyByActivity = new HashMap<>(16);
        adjustRowsByActivity.forEach((k, v) -> {
            BigDecimal totalAdjustQty = v.stream().map(x -> x.getBigDecimal("adjustactualqty")).reduce(BigDecimal::add).get();
            adjustQtyByActivity.put(k, totalAdjustQty);
        });

        // Maps each plan activity row id to the repactualqty currently stored in the database,
        // read through a flat query over the plan operation rows found above.
        Map<Object, BigDecimal> oprData = new HashMap<>(16);
        DataSet ds = QueryServiceHelper.queryDataSet("querypro", "sfc_manftech", "oprentryentity.id,oprentryentity.repsubentryentity.id,oprentryentity.repsubentryentity.repactualqty", new QFilter[]{new QFilter("oprentryentity.id", "in", oprEntryIds)}, null);
        try {
            for (Row d : ds) {
                oprData.put(d.get("oprentryentity.repsubentryentity.id"), d.getBigDecimal("oprentryentity.repsubentryentity.repactualqty"));
            }
        } finally {
            // The DataSet is closed in finally so it is released even if reading a row throws.
            if (ds != null) {
                ds.close();
            }
        }

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection sumentry = obj.getDynamicObjectCollection("sumentry");
            for (int j = 0; j < sumentry.size(); j++) {
                String oprparent = sumentry.get(j).getString("oprparent");
                String oprno = sumentry.get(j).getString("oprno");
                String manftechno = sumentry.get(j).getDynamicObject("manftechno").getString("billno");
                DynamicObjectCollection repSubEntryEntity = sumentry.get(j).getDynamicObjectCollection("repsubentryentity");
                for (int k = 0; k < repSubEntryEntity.size(); k++) {
                    DynamicObject adjustRow = repSubEntryEntity.get(k);
                    BigDecimal repActualQty = adjustRow.getBigDecimal("repactualqty");
                    // The stored plan quantity, when found, replaces the copy held on the
                    // adjustment row, so the check uses the value the audit will add to.
                    if (oprData.containsKey(adjustRow.getLong("reportactentity"))) {
                        repActualQty = oprData.get(adjustRow.getLong("reportactentity"));
                    }
                    BigDecimal adjustActualQty = adjustQtyByActivity.get(adjustRow.getLong("reportactentity"));
                    // Each row must keep current quantity plus the summed adjustment at zero or
                    // above; 5 plus -7 gives -2 and is reported. The message placeholders are the
                    // plan bill number, oprparent, oprno and the 1-based adjustment row number k +
                    // 1.
                    if (repActualQty.add(adjustActualQty).compareTo(BigDecimal.ZERO) < 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动第%4$d行须满足条件：实际总量+调整实际总量≥0（工序计划编码：%1$s；工序序列：%2$s；工序号：%3$s）。", "AdjustDateValidator_1", "mmc-sfc-opplugin", new Object[0]), manftechno, oprparent, oprno, k + 1));
                    }
                }
            }
        }

        if ("audit".equals(operate)) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                // The close date is looked up for the document's org, and the error message names
                // the related accounting organisation.
                Date closeDate = AcctOrgCloseDateUtil.getAcctOrgCloseDate(obj.getDynamicObject("org").getLong("id"));
                Date adjustDate = obj.getDate("bookdate");
                if (closeDate != null && adjustDate != null) {
                    // A bookdate equal to or earlier than the close date is rejected. A close date
                    // on the 31st blocks a bookdate on the 31st but allows the next day; a missing
                    // date on either side skips the check.
                    if (closeDate.compareTo(adjustDate) >= 0) {
                        String acctOrgName = AcctOrgCloseDateUtil.getAcctOrgName(obj.getDynamicObject("org").getLong("id"));
                        String format = ResManager.loadKDString("汇报资源调整单的调整日期不在生产组织对应核算组织(%s)的账期之前，不允许审核。",
                                "AdjustDateValidator_0",
                                "mmc-sfc-opplugin",
                                new Object[0]);
                        this.addErrorMessage(dataEntities[i], String.format(format, acctOrgName));
                    }
                }
            }
        }
    }
}

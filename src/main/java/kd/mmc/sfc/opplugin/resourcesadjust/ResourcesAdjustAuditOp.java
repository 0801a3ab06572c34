/*
 * Posts a resource adjustment document's quantities back onto the operation plans (sfc_manftech)
 * it references, after the operation's transaction ends. endOperationTransaction gathers every
 * adjustment row from all documents in the batch and sums adjustactualqty per referenced report
 * activity row. It then loads the linked plans with the properties built by selectProperties. For
 * the audit operation, writeBackReportEntity adds each sum to the matching plan activity row and
 * appends rows that point at no existing activity. The loaded plans are saved in every case, even
 * when nothing was changed.
 */
package kd.mmc.sfc.opplugin.resourcesadjust;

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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <h3> 汇报资源调整单审核：回写工序计划的汇报资源 </h3>
 */
public class ResourcesAdjustAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make the loaded documents carry the summary-row links (manftechentry) and the
        // adjustment-row fields that endOperationTransaction and writeBackReportEntity read; a key
        // missing here would leave that property absent on the entities.
        e.getFieldKeys().add("manftechentry");
        e.getFieldKeys().add("adjustdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("reportactentity");
        e.getFieldKeys().add("repactualqty");
        e.getFieldKeys().add("oprno");
        e.getFieldKeys().add("oprparent");
        e.getFieldKeys().add("manftechno");
        e.getFieldKeys().add("productworkshop");
        e.getFieldKeys().add("sumentry.ecostcenter");
        e.getFieldKeys().add("repsubentryentity.adjustactualqty");
        e.getFieldKeys().add("repsubentryentity.repactivity");
        e.getFieldKeys().add("repsubentryentity.represources");
        e.getFieldKeys().add("repsubentryentity.repbaseqty");
        e.getFieldKeys().add("repsubentryentity.repactualbegintime");
        e.getFieldKeys().add("repsubentryentity.repactualfinishtime");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // Keeps only positive manftechentry ids, so summary rows with no plan link add nothing to
        // the "in" filter; the set also removes duplicates across documents.
        Set<Long> oprEntryIds = new HashSet<>(16);
        // Holds the adjustment rows of every summary row of every document in one flat list, so
        // the grouping below can total across documents as well as within one.
        List<DynamicObject> adjustRows = new ArrayList<>(10);
        for (int i = 0; i < dataEntities.length; i++) {
            oprEntryIds.addAll(dataEntities[i].getDynamicObjectCollection("sumentry").stream().filter(x -> x.getLong("manftechentry") > 0).map(x -> x.getLong("manftechentry")).collect(Collectors.toSet()));
            DynamicObjectCollection sumEntry = dataEntities[i].getDynamicObjectCollection("sumentry");
            for (DynamicObject sumRow : sumEntry) {
                DynamicObjectCollection repSubEntryEntity = sumRow.getDynamicObjectCollection("repsubentryentity");
                if (CollectionUtils.isNotEmpty(repSubEntryEntity)) {
                    adjustRows.addAll(repSubEntryEntity);
                }
            }
        }
        //根据汇报实际活动合并调整实际总量
        Map<Long, List<DynamicObject>> adjustRowsByActivity = adjustRows.stream().collect(Collectors.groupingBy(x -> x.getLong("reportactentity")));
        // Maps a plan report activity row id to the total adjustment aimed at it. For example, two
        // rows pointing at activity 501 with adjustactualqty 3 and -1 give 501 → 2. The Optional
        // from reduce is always present, because groupingBy never makes an empty group.
        Map<Long, BigDecimal> adjustQtyByActivity = new HashMap<>(16);
        adjustRowsByActivity.forEach((k, v) -> {
            BigDecimal totalAdjustQty = v.stream().map(x -> x.getBigDecimal("adjustactualqty")).reduce(BigDecimal::add).get();
            adjustQtyByActivity.put(k, totalAdjustQty);
        });

        // 需要更新的工序计划
        DynamicObject[] sfcManftech = BusinessDataServiceHelper.load("sfc_manftech", selectProperties(), new QFilter[]{new QFilter("oprentryentity.id", "in", oprEntryIds)});
        // Only "audit" writes anything back; "unaudit" falls through to default and does nothing,
        // but the save after the switch still runs.
        switch (operationKey) {
            case "audit":
                // 回写工序计划
                writeBackReportEntity(operationKey, sfcManftech, dataEntities, adjustQtyByActivity);
                break;
            case "unaudit":
                //反审核 不处理
            default:
                break;
        }

        // 保存工序计划
        SaveServiceHelper.save(sfcManftech);
    }

    /**
     * Walks every summary row against every operation row of every loaded plan and works only
     * where the row's manftechentry equals the operation row's primary key. Inside that match, it
     * either adds the summed adjustment to existing activity rows or appends new rows. It changes
     * the loaded plan objects in place; the caller saves them.
     */
    private void writeBackReportEntity(String operationKey, DynamicObject[] sfcManftech, DynamicObject[] dataEntities, Map<Long, BigDecimal> adjustQtyByActivity) {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObjectCollection sumEntry = dataEntities[i].getDynamicObjectCollection("sumentry");
            for (DynamicObject sumRow : sumEntry) {
                for (int j = 0; j < sfcManftech.length; j++) {
                    DynamicObjectCollection oprEntryEntity = sfcManftech[j].getDynamicObjectCollection("oprentryentity");
                    for (DynamicObject oprObject : oprEntryEntity) {
                        // getPkValue returns Object, so Objects.equals compares it with the boxed
                        // long from getLong; the two match only when the primary key is a Long of
                        // the same value.
                        if (Objects.equals(sumRow.getLong("manftechentry"), oprObject.getPkValue())) {
                            DynamicObjectCollection repSubEntryEntity = sumRow.getDynamicObjectCollection("repsubentryentity");
                            //获取原汇报资源数据
                            DynamicObjectCollection entryEntity = oprObject.getDynamicObjectCollection("repsubentryentity");
                            // The next sequence number below is read from the last existing
                            // activity row; an operation row with no activity rows starts at 1.
                            //取最大序号
                            int seq = entryEntity.isEmpty() ? 1 : entryEntity.get(entryEntity.size() - 1).getInt("seq") + 1;
                            // New rows are numbered from the last existing row's seq plus one;
                            // with a last seq of 4, numbering starts at 5.
                            for (DynamicObject subEntryObject : repSubEntryEntity) {
                                for (int k = 0; k < entryEntity.size(); k++) {
                                    DynamicObject subEntry = entryEntity.get(k);

                                    //将调整实际总量合并至汇报实际总量
                                    if (Objects.equals(subEntryObject.getLong("reportactentity"), subEntry.getPkValue())) {
                                        // The base quantity is read from the adjustment row's own
                                        // repactualqty, not from the plan row. The plan row's
                                        // value is overwritten with base plus the summed
                                        // adjustment for that activity. For example, base 10 and a
                                        // summed adjustment of 2 set the plan row to 12.
                                        BigDecimal repActualQty = subEntryObject.getBigDecimal("repactualqty");
                                        BigDecimal adjustActualQty = adjustQtyByActivity.get(subEntryObject.getLong("reportactentity"));
                                        // The unaudit branch is empty, so reversing an audit
                                        // leaves plan quantities unchanged.
                                        if ("audit".equals(operationKey)) {
                                            subEntry.set("repactualqty", repActualQty.add(adjustActualQty));
                                        } else if ("unaudit".equals(operationKey)) {
                                        }
                                    }
                                }
                                //插入新行
                                if (StringUtils.isBlank(subEntryObject.getString("reportactentity")) && "audit".equals(operationKey)) {
                                    // An adjustment row with a blank reportactentity stands for an
                                    // activity the plan does not have yet. It is appended with its
                                    // adjustactualqty used as the new row's repactualqty and its
                                    // activity, resource, base quantity and times copied across.
                                    DynamicObject newActivityRow = entryEntity.addNew();
                                    newActivityRow.set("seq", seq);
                                    newActivityRow.set("repactualqty", subEntryObject.get("adjustactualqty"));
                                    newActivityRow.set("repactivity", subEntryObject.get("repactivity"));
                                    newActivityRow.set("represources", subEntryObject.get("represources"));
                                    newActivityRow.set("repbaseqty", subEntryObject.get("repbaseqty"));
                                    newActivityRow.set("repactualbegintime", subEntryObject.get("repactualbegintime"));
                                    newActivityRow.set("repactualfinishtime", subEntryObject.get("repactualfinishtime"));
                                }
                                // seq advances for every adjustment row, matched or appended, so
                                // appended rows can skip numbers. With a start of 5, a matched
                                // first row followed by a new second row gives the new row seq 6.
                                seq++;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * No validators are added in this class.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    /**
     * Builds the comma-separated property list for loading sfc_manftech. It includes the nested
     * repsubentryentity fields and seq that writeBackReportEntity reads and sets, and the header,
     * process and operation fields that are saved back with the plan. Only the last entry has no
     * trailing comma, which keeps the list well formed.
     */
    private String selectProperties() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("id,");
        strBuilder.append("qty").append(',');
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
        strBuilder.append("oprentryentity").append('.').append("operationqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("operationunit").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprstandardqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprproductionqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprstatus").append(',');
        strBuilder.append("oprentryentity").append('.').append("oproperation").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprtotalqualifiedqty").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprparent").append(',');
        strBuilder.append("oprentryentity").append('.').append("oprinvalid").append(',');
        strBuilder.append("oprentryentity").append('.').append("repsubentryentity").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactivity").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repbaseqty").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactualqty").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactualbegintime").append(',');
        strBuilder.append("repsubentryentity").append('.').append("repactualfinishtime").append(',');
        strBuilder.append("repsubentryentity").append('.').append("represources").append(',');
        strBuilder.append("repsubentryentity").append('.').append("seq");
        return strBuilder.toString();
    }


}

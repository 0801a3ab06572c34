/*
 * Finishes each converted routing bill. Process sequences that no operation row refers to are
 * dropped, and one remaining sequence is made the default if none is. Every sequence then takes
 * the header's base quantity and planned start and finish times, and each operation row's quantity
 * is recalculated against the header's order entry.
 */
package kd.mmc.sfc.opplugin.manuftech.botp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

import org.apache.commons.collections4.CollectionUtils;

public class ManftechToManftechOp extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] tgtEntities = targetExtDataEntitySet.FindByEntityKey(this.getTgtMainType().getName());
        for (int i = 0; i < tgtEntities.length; i++) {
            DynamicObject dataEntity = tgtEntities[i].getDataEntity();

            // 主单-生产订单分录
            DynamicObject orderEntryObj = dataEntity.getDynamicObject("mftentryseq");

            // 计划开工时间、计划完工时间、基本数量
            Date planStartTime = dataEntity.getDate("planstarttime");
            Date planFinishTime = dataEntity.getDate("planfinishtime");
            BigDecimal qty = dataEntity.getBigDecimal("baseqty");

            // 筛掉没有工序引用的工序序列
            DynamicObjectCollection oprEntryEntity = dataEntity.getDynamicObjectCollection("oprentryentity");
            // Process sequences are matched to operations by comparing processseq with the
            // oprparent values in use. Unmatched sequences are removed before the default check,
            // so a dropped sequence can never end up as the default.
            Set<String> usedOprParents = oprEntryEntity.stream().map(x -> x.getString("oprparent")).collect(Collectors.toSet());
            DynamicObjectCollection proEntryEntity = dataEntity.getDynamicObjectCollection("proentryentity");
            proEntryEntity.removeAll(proEntryEntity.stream().filter(x -> !usedOprParents.contains(x.getString("processseq"))).collect(Collectors.toSet()));

            // 修改默认工序，如果没有默认工序则给第一个赋默认值
            Set<DynamicObject> processSeqTypeSet = proEntryEntity.stream().filter(x -> "A".equals(x.getString("processseqtype"))).collect(Collectors.toSet());
            // Type A marks the default sequence. If no type A sequence survived, the first
            // remaining one becomes the default with seq 1; an empty list is left alone.
            if (CollectionUtils.isEmpty(processSeqTypeSet) && CollectionUtils.isNotEmpty(proEntryEntity)) {
                proEntryEntity.get(0).set("seq", 1);
                proEntryEntity.get(0).set("processseqtype", "A");
            }

            // 工序默认赋值
            for (DynamicObject proObj : proEntryEntity) {
                // Every sequence, default or not, gets the same header base quantity and plan
                // times, overwriting any mapped values.
                proObj.set("processseqqty", qty);
                proObj.set("baseprocessseqqty", qty);
                proObj.set("processplanbegintime", planStartTime);
                proObj.set("processplanendtime", planFinishTime);
            }

            // 分录按照工序分组，计算复制的基本数量
            Map<String, List<DynamicObject>> groupMap = oprEntryEntity.stream().collect(Collectors.groupingBy(x -> x.getString("oprparent")));
            // Rows are recalculated group by group, but each call receives only one operation row
            // and the header's mftentryseq object.
            groupMap.forEach((k, v) -> {
                for (int j = 0; j < v.size(); j++) {
                    ManuftechCreateBillUtil.recalculateEntryQty(v.get(j), orderEntryObj);
                }
            });
        }
    }

}

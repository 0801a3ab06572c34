/*
 * Adjusts the conversion of process reports into inspection bills. Before a draw, it offers no
 * source rows unless the target's business type number is qcpp-001 or qcpp-003. After conversion,
 * it copies each routing process entry's srcopentryid onto the target material entry that holds
 * that entry's id in route_procentryid. It then has QcppEntInvOrgHelper fill the inventory
 * organization. The entry collection is materialentry, or matintoentity when the target is
 * qcpp_manuinspec, and the same name is passed to the helper.
 */
package kd.mmc.sfc.opplugin.processreport.botp;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序汇报单下推生产检验通知单插件
 *
 */
public class ProcessReportToCheckApplyConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        super.afterBuildDrawFilter(e);
        ConvertOpType opType = getOpType();
        Set<String> bizTypes = Sets.newHashSet("qcpp-001", "qcpp-003");
        // Only the draw flow is filtered. A push, a missing target, or a target without biztype
        // leaves the filter unchanged.
        if (opType == ConvertOpType.BeforeDraw) {
            DynamicObject targetDataEntity = e.getTargetDataEntity();
            if (targetDataEntity != null) {
                DynamicObject objbiz = targetDataEntity.getDynamicObject("biztype");
                if (null != objbiz) {
                    String bizType = objbiz.getString("number");
                    if(!bizTypes.contains(bizType)){
                        // This condition never holds, so the draw finds no source rows for any
                        // other business type.
                        QFilter qFilter =new QFilter("1","!=",1);
                        e.setPlugFilter(qFilter);
                        return;
                    }

                }
            }
        }

    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entities = targetExtDataEntitySet.FindByEntityKey(tgtMainType);
        // Maps a routing process entry id to the target material entry that refers to it.
        Map<Long, DynamicObject> routeId_matObj = new HashMap<>(8);

        String materialEntryName = "materialentry";
        if ("qcpp_manuinspec".equals(tgtMainType)) {
            materialEntryName = "matintoentity";
        }

        for (ExtendedDataEntity entity : entities) {
            DynamicObjectCollection materialEntry = entity.getDataEntity().getDynamicObjectCollection(materialEntryName);
            materialEntry.forEach(entry -> {
                // Zero means the entry has no routing link, so it is skipped. If two entries carry
                // the same id, the later one replaces the earlier in the map, and only that later
                // entry receives srcopentryid.
                if (entry.getLong("route_procentryid") != 0) {
                    routeId_matObj.put(entry.getLong("route_procentryid"), entry);
                }
            });
        }
        QFilter filter = new QFilter("processentry.id", "in", new ArrayList<>(routeId_matObj.keySet()));
        BusinessDataServiceHelper.load("pdm_route", "id,processentry.id,processentry.srcopentryid", new QFilter[]{filter});
        // Queries pdm_route for the collected process entry ids and writes each row's srcopentryid
        // onto the mapped entry. The try-with-resources block closes the DataSet.
        try (
            DataSet ds = QueryServiceHelper.queryDataSet("queryroute",
            "pdm_route", "id,processentry.id,processentry.srcopentryid", new QFilter[]{filter}, null)) {
            for (Row d : ds) {
                Long entryid = d.getLong("processentry.id");
                if (routeId_matObj.containsKey(entryid)) {
                    routeId_matObj.get(entryid).set("srcopentryid", d.getLong("processentry.srcopentryid"));
                }
            }
        }
        //设置库存组织
        setEntInvOrg(entities, materialEntryName, tgtMainType);
    }

    private void setEntInvOrg(ExtendedDataEntity[] entities, String materialEntryName, String tgtMainType) {
        // Only the two inspection targets get an inventory organization. For them, the order link
        // is read from wbbillno and wbbillentryid.
        if (!"qcpp_manuinspecapply".equals(tgtMainType) && !"qcpp_manuinspec".equals(tgtMainType)) {
            return;
        }
        String orderBillNoKey = "wbbillno";
        String orderEntryIdKey = "wbbillentryid";
        QcppEntInvOrgHelper.setEntInvOrg(entities, materialEntryName, orderBillNoKey, orderEntryIdKey);
    }
}

/*
 * Adjusts the conversion of process reports into urgent release bills. The draw is blocked unless
 * the target's business type number is qcpp-001 or qcpp-003. After conversion, the materialentry
 * rows of a qcpp_urgentpass target get their inventory organization through QcppEntInvOrgHelper,
 * with the order link read from mainbillnumber and mainbillentryid.
 */
package kd.mmc.sfc.opplugin.processreport.botp;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * 工序汇报单下推紧急放行单插件
 *
 */
public class ProcessReportToUrgentConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        super.afterBuildDrawFilter(e);
        ConvertOpType opType = getOpType();
        Set<String> bizTypes = Sets.newHashSet("qcpp-001", "qcpp-003");
        if (opType == ConvertOpType.BeforeDraw) {
            DynamicObject targetDataEntity = e.getTargetDataEntity();
            if (targetDataEntity != null) {
                DynamicObject objbiz = targetDataEntity.getDynamicObject("biztype");
                if (null != objbiz) {
                    String bizType = objbiz.getString("number");
                    if(!bizTypes.contains(bizType)){
                        // This condition never holds, so no source rows are offered for any other
                        // business type.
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
        // Lets the base class finish its own handling before the target entities are found by the
        // target main entity key.
        super.afterConvert(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entities = targetExtDataEntitySet.FindByEntityKey(tgtMainType);
        //设置库存组织
        setEntInvOrg(entities, tgtMainType);
    }

    private void setEntInvOrg(ExtendedDataEntity[] entities, String tgtMainType) {
        // Other target types are returned from unchanged.
        if (!"qcpp_urgentpass".equals(tgtMainType)) {
            return;
        }
        String orderBillNoKey = "mainbillnumber";
        String orderEntryIdKey = "mainbillentryid";
        String entryKey = "materialentry";
        QcppEntInvOrgHelper.setEntInvOrg(entities, entryKey, orderBillNoKey, orderEntryIdKey);
    }
}

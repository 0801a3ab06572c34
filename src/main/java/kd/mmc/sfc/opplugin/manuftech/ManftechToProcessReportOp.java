/*
 * Handles a business event by pushing one process plan operation row into a new process report
 * bill, then saving, submitting and auditing that bill. handleEvent parses the event source into
 * jParam and reads the source bill id, entry id, finished quantity and optional conversion rule.
 * pushProcessReport then runs push, save, submit and audit in that order, and each step feeds the
 * next. Any failure is thrown as a KDBizException, which stops the chain.
 */
package kd.mmc.sfc.opplugin.manuftech;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 事件服务插件：由工序计划自动下推工序汇报单，并保存、提交、审核
 */
public class ManftechToProcessReportOp implements IEventServicePlugin {

    /**
     * Holds the last parsed event payload. Because it is an instance field, a payload that is
     * neither an array nor an object leaves the earlier value in place.
     */
    protected JSONObject jParam = new JSONObject();

    @Override
    public Object handleEvent(KDBizEvent t) {
        Object jParamObject = JSONObject.parse(t.getSource());
        // A null parse result ends handling at once with no push, still returning the event id.
        if (jParamObject == null) {
            return t.getEventId();
        }
        if (jParamObject instanceof JSONArray) {
            // For an array payload only the first element is used, so [{...},{...}] pushes one
            // report, for the first object.
            jParam = ((JSONArray)jParamObject).getJSONObject(0);
        } else if (jParamObject instanceof JSONObject) {
            jParam = (JSONObject)jParamObject;
        }

        String billid = jParam.getString("sourcebillid");
        String entryid = jParam.getString("sourceentryid");
        // finishqty is unboxed to int, so the payload must carry it. A missing value fails here,
        // before any push.
        int num = jParam.getInteger("finishqty");
        String ruleid = jParam.getString("ruleid");
        pushProcessReport(billid, entryid, num, ruleid);

        return t.getEventId();
    }

    /**
     * Pushes exactly one source row, so later steps work on the first target bill and its first
     * summary row.
     */
    private void pushProcessReport(String billid, String entryid, int num, String ruleid) {

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber("sfc_processreportbill");
        // 没有权限校验
        pushArgs.setHasRight(false);
        //默认下推规则，传入规则时使用传入的规则
        pushArgs.setRuleId("961510294473985024");
        // A non-blank ruleid replaces the default rule set just above.
        if (StringUtils.isNotBlank(ruleid)) {
            pushArgs.setRuleId(ruleid);
        }
        //生成转换报告
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>();
        // billid and entryid must be numeric strings, because Long.valueOf throws otherwise.
        ListSelectedRow srcBill = new ListSelectedRow(Long.valueOf(billid));
        // 设置单据体标识
        srcBill.setEntryEntityKey("oprentryentity");
        srcBill.setEntryPrimaryKeyValue(Long.valueOf(entryid));
        needPushRows.add(srcBill);

        // 添加待下推的数据包，系统会按照下推规则源单与目标单的映射关系，从数据库批量加载这些数据
        pushArgs.setSelectedRows(needPushRows);
        // 执行下推
        ConvertOperationResult pushResult = null;
        try {
            pushResult = ConvertServiceHelper.push(pushArgs);
        } catch (Exception e1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序汇报单下推操作出现异常：%1$s。", "ManftechToProcessReportOp_0", "mmc-sfc-opplugin", new Object[0]), e1.getMessage()));

        }
        // 判断是否执行成功；只下推一张源单，其报告失败时没有目标单
        if (!pushResult.isSuccess() || pushResult.getBillReports().stream().anyMatch(billReport -> !billReport.isSuccess())) {
            // The error text starts with the overall result message and appends the fail message
            // of each source bill report that did not succeed.
            StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("工序汇报单下推操作出现异常：%1$s。", "ManftechToProcessReportOp_0", "mmc-sfc-opplugin", new Object[0]), errMessage));
        }

        // pushResult的success为true，并不代表所有源单都下推成功了，因为可能会有些源单校验不通过
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_processreportbill");
        // Target bills are loaded with their referenced data through
        // BusinessDataReader.loadRefence, using the process report bill's metadata.
        List<DynamicObject> targetData = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);

        // completqty and qualifyqty on the first sumentry row are both set to the event quantity,
        // so finishqty 5 gives 5 completed and 5 qualified. The push must have produced at least
        // one bill with at least one summary row.
        DynamicObjectCollection sumEntries = targetData.get(0).getDynamicObjectCollection("sumentry");
        sumEntries.get(0).set("completqty", num);
        sumEntries.get(0).set("qualifyqty", num);
        // 保存
        OperationResult saveResult = SaveServiceHelper.saveOperate("sfc_processreportbill", targetData.toArray(new DynamicObject[0]), null);
        // A failed save is reported with the error detail from OrderOpUtils.getErrDetail and stops
        // before submit.
        if (!saveResult.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序汇报单保存操作出现异常：%1$s。", "ManftechToProcessReportOp_1", "mmc-sfc-opplugin", new Object[0]), OrderOpUtils.getErrDetail(saveResult)));
        }

        // 提交
        OperateOption submitOption = OperateOption.create();
        // Submit and audit both run with ignorewarn, ignoreinteraction and strictvalidation set to
        // true.
        submitOption.setVariableValue("ignorewarn", String.valueOf(true));
        submitOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        submitOption.setVariableValue("strictvalidation", String.valueOf(true));
        OperationResult submitResult = null;
        try {
            submitResult = OperationServiceHelper.executeOperate("submit", "sfc_processreportbill", targetData.toArray(new DynamicObject[0]), submitOption);
        } catch (Exception e1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序汇报单提交操作出现异常：%1$s。", "ManftechToProcessReportOp_2", "mmc-sfc-opplugin", new Object[0]), e1.getMessage()));

        }
        if (!submitResult.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序汇报单提交失败：%1$s。", "ManftechToProcessReportOp_3", "mmc-sfc-opplugin", new Object[0]), OrderOpUtils.getErrDetail(submitResult)));
        }

        //审核
        OperateOption auditOption = OperateOption.create();
        auditOption.setVariableValue("ignorewarn", String.valueOf(true));
        auditOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        auditOption.setVariableValue("strictvalidation", String.valueOf(true));
        OperationResult auditResult = null;
        try {
            // Audit takes the primary keys that submit reported as successful, not the loaded
            // objects, so only bills that submitted are audited.
            auditResult = OperationServiceHelper.executeOperate("audit", "sfc_processreportbill", submitResult.getSuccessPkIds().toArray(), auditOption);
        } catch (Exception e1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序汇报单审核操作出现异常：%s。", "ManftechToProcessReportOp_4", "mmc-sfc-opplugin", new Object[0]), e1.getMessage()));
        }
        if (!auditResult.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序汇报单审核操作出现异常：%1$s。", "ManftechToProcessReportOp_5", "mmc-sfc-opplugin", new Object[0]), OrderOpUtils.getErrDetail(auditResult)));
        }
    }
}

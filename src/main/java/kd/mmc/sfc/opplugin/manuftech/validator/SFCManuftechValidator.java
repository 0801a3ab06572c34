package kd.mmc.sfc.opplugin.manuftech.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.ext.MftOrderTechCreateBillServiceExt;
import kd.bd.mpdm.business.ext.impl.MftOrderTechCreateBillServiceImpl;
import kd.bd.mpdm.business.helper.MaterialMuConvHelper;
import kd.bd.mpdm.common.enums.MftOrderTechnicsCreateBillEnum;
import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bd.mpdm.common.utils.ReportUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.CheckManuOrderUtil;
import kd.mmc.sfc.common.manuftech.utils.CheckUtil;
import kd.mmc.sfc.common.manuftech.utils.ManuftechUtil;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * A validator whose inputs are the inherited dataEntities array and getOption(). It keeps no state
 * of its own apart from the logger, so every lookup map is rebuilt on each validate call and
 * passed explicitly to the helpers. Errors are attached to the ExtendedDataEntity they concern,
 * either directly or through the index-based overload declared below.
 */
public class SFCManuftechValidator extends AbstractValidator {
    /**
     * Used only inside checkUnit, at info level, to log the prefetched order rows and any failure
     * of the unit conversion lookup.
     */
    private static final Log logger = LogFactory.getLog(SFCManuftechValidator.class);

    @Override
    public void validate() {
        // The operation key chooses the branch of the switch below. A key that is not listed falls
        // to the default branch and adds no errors at all, so a new operation bound to this
        // validator is silently unchecked until a case is added here.
        String operate = this.getOption().getVariableValue("operatekey");
        // The first pass fills these sets from every bill so each later query runs once per batch
        // instead of once per bill. ids and parentPlanIds hold the same primary keys, once as Long
        // and once as String: ids feeds getSfcManftechByOrderEntryId, which filters on id, and
        // parentPlanIds feeds getSfcManftech, which filters on parentplanid. A bill with pk 1001
        // goes in as 1001L and as "1001".
        Set<Long> ids = new HashSet<Long>(16);
        Set<Long> orderEntryIds = new HashSet<Long>(16);
        Set<String> parentPlanIds = new HashSet<String>(16);
        Set<Object> orgIds = new HashSet<Object>(16);
        Set<Object> processRouteIds = new HashSet<Object>(16);
        // Stays null until a branch fills it; each branch that needs order data runs the query
        // itself, and delete never does, so no branch reads a value left over from another.
        Map<Long, Map<String, Object>> orderByEntryId = null;
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            ids.add(obj.getLong("id"));
            parentPlanIds.add(obj.getPkValue().toString());
            // Each reference is null-checked before its id is taken, so a bill without an order
            // entry, org or route simply contributes nothing to that set and the bulk queries just
            // find nothing for it.
            if (obj.getDynamicObject("mftentryseq") != null) {
                orderEntryIds.add(obj.getDynamicObject("mftentryseq").getLong("id"));
            }
            if(obj.getDynamicObject("org") != null) {
                orgIds.add(obj.getDynamicObject("org").getPkValue());
            }
            if(obj.getDynamicObject("processroute") != null) {
                processRouteIds.add(obj.getDynamicObject("processroute").getPkValue());
            }
        }
        switch (operate) {
            case "save":
                // Save prefetches three things before its loop: the order-entry rows keyed by
                // order-entry id, the cached routes keyed by route pk, and plans on the same order
                // entries that are outside this batch. setMaterialMuConvCacheLst runs before the
                // loop, so the materials whose units differ are handed to MaterialMuConvHelper
                // before checkUnit asks for conversions bill by bill.
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                Map<Object, DynamicObject> processRouteMap = MsProcessRouteQueryHelper.getDataCacheBySet(processRouteIds);
                Map<Long, Long> manftech = getSfcManftechByOrderEntryId(orderEntryIds, ids);
                setMaterialMuConvCacheLst(this.dataEntities, orderByEntryId, processRouteMap);
                for (int i = 0; i < this.dataEntities.length; i++) {
                    saveCheck(operate, i, orderByEntryId, processRouteMap, manftech);
                }
                break;
            case "submit":
                // Submit prepares the same three inputs as save but hands the whole batch to
                // submitCheck in one call, because submitCheck needs a batch-wide pass over work
                // centers before its own per-bill loop.
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                Map<Object, DynamicObject> routeMap = MsProcessRouteQueryHelper.getDataCacheBySet(processRouteIds);
                Map<Long, Long> mftech = getSfcManftechByOrderEntryId(orderEntryIds, ids);
                submitCheck(operate, orderByEntryId, routeMap, mftech);
                break;
            case "delete":
                // Delete needs only the plans whose parentplanid is one of the batch's bill ids;
                // neither order data nor routes are loaded for it.
                Map<Long, Long> sfcManftech = getSfcManftech(parentPlanIds);
                for (int i = 0; i < this.dataEntities.length; i++) {
                    deleteCheck(i, sfcManftech);
                }
                break;
            case "unaudit":
                // Unaudit needs both the plans that name a batch bill as parentplanid and the
                // order-entry rows, since unauditCheck tests the order's business and plan status
                // as well.
                Map<Long, Long> data = getSfcManftech(parentPlanIds);
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                for (int i = 0; i < this.dataEntities.length; i++) {
                    unauditCheck(i, data, orderByEntryId);
                }
                break;
            case "audit":
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                // Loads from cache the pdm_internalprocedure records numbered "110" whose
                // createorg is one of the batch's orgs, keyed by pk, and passes that map to
                // auditCheck as orgMap alongside the order rows.
                QFilter filter = new QFilter("number", "=", "110");
                QFilter filter1 = new QFilter("createorg.id", "in", orgIds);
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("pdm_internalprocedure", "id,createorg", new QFilter[]{filter, filter1});
                for (int k = 0; k < this.dataEntities.length; k++) {
                    auditCheck(k, orderByEntryId, map);
                }
                break;
            case "row_confirm":
                // 确认
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                // Each row key is passed on under the same literal, so the key strings in this
                // switch and in the one in row_operation must stay identical; a mismatch would
                // reach the default branch there and run no check for that operation.
                row_operation("row_confirm", orderByEntryId);
                break;
            case "row_release":
                // 下达
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_release", orderByEntryId);
                break;
            case "row_start":
                // 开工
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_start", orderByEntryId);
                break;
            case "row_finish":
                // 完工
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_finish", orderByEntryId);
                break;
            case "row_closed":
                // 关闭
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_closed", orderByEntryId);
                break;
            case "row_unplan":
                // 反执行至计划
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_unplan", orderByEntryId);
                break;
            case "row_unconfirm":
                // 反执行至确认
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_unconfirm", orderByEntryId);
                break;
            case "row_unrelease":
                // 反执行至下达
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_unrelease", orderByEntryId);
                break;
            case "row_unstart":
                // 反执行至开工
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_unstart", orderByEntryId);
                break;
            case "row_unfinish":
                // 反执行至完工
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_unfinish", orderByEntryId);
                break;
            case "row_cancel":
                // 作废
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_cancel", orderByEntryId);
                break;
            case "row_uncancel":
                // 反作废
                orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                row_operation("row_uncancel", orderByEntryId);
                break;
            default:
                break;
        }

    }

    private void row_operation(String operatekey, Map<Long, Map<String, Object>> orderByEntryId) {
        // CheckUtil.getManftechEntryID turns the operateOption variable, read here with an
        // empty-string default, into the ids of the operation entries the user selected. When it
        // yields null or an empty list, every bill in the batch gets the same "select the
        // operations to execute" error and no per-entry check runs.
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(this.getOption().getVariableValue("operateOption", ""));
        if (CollectionUtils.isEmpty(selectedEntryIds)) {
            for (int i = 0; i < this.getDataEntities().length; i++) {
                this.addErrorMessage(getDataEntities()[i], ResManager.loadKDString("请选择要执行的“工序”数据。", "SFCManuftechValidator_144", "mmc-sfc-opplugin", new Object[0]));
            }
            return;
        }
        // Dispatches to one check per row operation. Each check reads the selection again from the
        // option and receives the order-entry rows prefetched in validate.
        switch (operatekey) {
            case "row_confirm":
                validDonothingConfirm(orderByEntryId);
                break;
            case "row_release":
                validDonothingRelease(orderByEntryId);
                break;
            case "row_start":
                validDonothingStart(orderByEntryId);
                break;
            case "row_finish":
                validDonothingFinish(orderByEntryId);
                break;
            case "row_closed":
                validDonothingClosed(orderByEntryId);
                break;
            case "row_unplan":
                validDonothingUnplan(orderByEntryId);
                break;
            case "row_unconfirm":
                validDonothingUnconfirm(orderByEntryId);
                break;
            case "row_unrelease":
                validDonothingUnrelease(orderByEntryId);
                break;
            case "row_unstart":
                validDonothingUnstart(orderByEntryId);
                break;
            case "row_unfinish":
                validDonothingUnfinish(orderByEntryId);
                break;
            case "row_cancel":
                validDonothingCancel(orderByEntryId);
                break;
            case "row_uncancel":
                validDonothingUnCancel(orderByEntryId);
                break;
            default:
                break;
        }
    }

    /**
     * Checks execution to confirm for the selected entries: the bill must have billstatus C, the
     * upstream order entry must pass the checkTaskStatus test, and each selected entry must not be
     * voided and must have status A or B. Entries outside the selection are ignored, so a bill
     * none of whose entries were picked gets no per-entry errors at all.
     */
    private void validDonothingConfirm(Map<Long, Map<String, Object>> orderByEntryId) {
        // rejectedBillPKs holds the pks of bills already rejected as unaudited. Since each index is
        // visited once, it only takes effect when the same pk occurs more than once in
        // dataEntities; later copies are then skipped instead of reporting the same error again.
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        // The selection is read again, this time without a default; a null result ends the check
        // with no errors added.
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<String> status = Sets.newHashSet("B", "A");
        // Computed once for the whole batch; each bill's pk is then looked up in it, and the
        // boolean result is what CheckUtil.isDataChange receives.
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            // A bill whose type name CheckUtil cannot resolve is skipped without any message. When
            // isDataChange returns false, whatever messages it put into errors are reported
            // through the index-based overload and the bill gets no further checks.
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            // billstatus must equal C; comparing from the literal also rejects a null status
            // without an exception. The pk goes into rejectedBillPKs before the error, so duplicate
            // copies of the bill are skipped later.
            if (!"C".equals(obj.get("billstatus"))) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许执行至确认。", "SFCManuftechValidator_0", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            // 上游单据校验
            Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            // map is the order-entry row prefetched in validate, looked up by the bill's
            // mftentryseq id; Map.get returns null when the query found no row, and that null is
            // passed on as is. The returned buffer holds the message built by CheckManuOrderUtil;
            // an empty buffer means the order entry passed, and only a non-empty one is reported.
            // Confirm runs only this task-status test.
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至确认", "SFCManuftechValidator_1", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            // Walks every operation entry of the bill but acts only on those whose pk is in the
            // selection.
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                // List.contains uses equals, so a selected id matches only when it has the same
                // boxed type as the entry's pk; a Long pk is never equal to an Integer or a String
                // with the same digits.
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    // For confirm a voided entry gets only the void error, because the status test
                    // sits in the else branch; in the other row checks both tests are independent
                    // and both errors can be reported for one entry.
                    if (entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_2", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    } else {
                        // 委外工序
                        if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                        }
                        // Accepted statuses are A and B; any other code, or a null status, fails.
                        // Example: an entry with status D gets the confirm error naming its
                        // oprparent and oprno.
                        if (!status.contains(entryObj.getString("oprstatus"))) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“创建”或者“计划”时，才可执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_4", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports each message of errors against the bill at index i in list order; an empty list adds
     * nothing. This overload is how the messages collected by CheckUtil.isDataChange reach the
     * result.
     */
    private void addErrorMessage(int i, List<String> errors) {
        for (String error : errors) {
            this.addErrorMessage(this.getDataEntities()[i], error);
        }
    }

    /**
     * Checks execution to release. Same order of steps as confirm with two differences: the
     * upstream order entry must also pass checkBizStatus, and selected entries may have status A,
     * B or C. Here the void test and the status test are independent, so a voided entry with a
     * disallowed status receives both errors.
     */
    private void validDonothingRelease(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        Set<String> status = Sets.newHashSet("A", "B", "C");
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            if (!"C".equals(obj.get("billstatus"))) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许执行至下达。", "SFCManuftechValidator_5", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            // 上游生产工单校验
            Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至下达", "SFCManuftechValidator_6", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            // The business-status test reuses the same order row and action label; its buffer is
            // reported apart from the task-status one, so one bill can receive two upstream
            // messages.
            StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至下达", "SFCManuftechValidator_6", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (bizStatusError.length() > 0) {
                this.addErrorMessage(dataEntities[i], bizStatusError.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    if (entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_7", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 委外工序
                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                    }
                    // Accepted codes are A, B and C; a null status is not in the set and fails.
                    if (!status.contains(entryObj.getString("oprstatus"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“计划”或者“计划确认”时，才可执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_9", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
        }
    }

    /**
     * Checks execution to start. Follows the release check, including both upstream tests, but the
     * status test below compares against the single code D through String.contains instead of a
     * set.
     */
    private void validDonothingStart(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            if (!"C".equals(obj.get("billstatus"))) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许执行至开工。", "SFCManuftechValidator_11", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            // 上游生产订单
            Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至开工", "SFCManuftechValidator_12", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至开工", "SFCManuftechValidator_12", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (bizStatusError.length() > 0) {
                this.addErrorMessage(dataEntities[i], bizStatusError.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    if (entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许执行至开工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_13", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 委外工序
                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                    }
                    if (!"D".contains(entryObj.getString("oprstatus"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“下达”时，才可执行至开工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_15", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
        }
    }

    /**
     * Checks execution to finish. Follows the release check with both upstream tests; selected
     * entries must have status D or E.
     */
    private void validDonothingFinish(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        // Two accepted codes: an entry in status F or later, or with no status, fails with the
        // finish error.
        Set<String> status = Sets.newHashSet("D", "E");
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            if (!"C".equals(obj.get("billstatus"))) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许执行至完工。", "SFCManuftechValidator_16", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            // 上游生产订单
            Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至完工", "SFCManuftechValidator_17", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至完工", "SFCManuftechValidator_17", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (bizStatusError.length() > 0) {
                this.addErrorMessage(dataEntities[i], bizStatusError.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    if (entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许执行至完工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_18", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 委外工序
                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                    }
                    if (!status.contains(entryObj.getString("oprstatus"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“下达”或者“开工”时，才可执行至完工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_20", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
        }
    }

    /**
     * Checks execution to close. Follows the release check with both upstream tests; the status
     * test compares against the single code F through String.contains.
     */
    private void validDonothingClosed(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            if (!"C".equals(obj.get("billstatus"))) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许执行至关闭。", "SFCManuftechValidator_21", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            // 上游生产订单
            Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("执行至关闭", "SFCManuftechValidator_22", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            StringBuffer bizStatusError = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", obj.getString("billno"), ResManager.loadKDString("执行至关闭", "SFCManuftechValidator_22", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (bizStatusError.length() > 0) {
                this.addErrorMessage(dataEntities[i], bizStatusError.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    if (entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许执行至关闭（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_23", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 委外工序
                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                    }
                    if (!"F".contains(entryObj.getString("oprstatus"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“完工”时，才可执行至关闭（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_25", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
    }
    }

    /**
     * Checks the revert to plan. After the common header steps and the task-status test, each
     * selected entry must have status C through G and is rejected when the link tracker reports a
     * downstream bill for it, when its machining type is 1003 and an order or transfer bill found
     * by ManuftechUtil points at it, or when it is a source entry of a record returned by
     * getBFEntryIds. Every failing test adds its own error.
     */
    private void validDonothingUnplan(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        // Five accepted codes, C to G; an entry still in A or B, or without a status, cannot be
        // reverted to plan.
        Set<String> status = Sets.newHashSet("C", "D", "E", "F", "G");
        // Entry ids are collected from every entry of every bill, selected or not, so the two
        // ManuftechUtil lookups run once for the batch; the per-entry tests below then find an
        // entry by value.
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
        }
        // Both maps are later tested with containsValue against an entry id, so their values carry
        // operation entry ids; the keys are never read here.
        Map<Long, Long> entrustedOrderMap = ManuftechUtil.getEntrustedOrderByOprEntryId(oprEntryIds, "pom_mftorder");
        Map<Long, Long> proTransferBillMap = ManuftechUtil.getProTransferBillByOprEntryId(oprEntryIds, "sfc_protransferbill");
        // Queried with the selected ids only, since only selected entries are tested against the
        // result.
        Set<Long> bfEntryIdSet = getBFEntryIds(selectedEntryIds);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            if (!"C".equals(obj.get("billstatus"))) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许反执行至计划。", "SFCManuftechValidator_26", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            // 上游生产工单
            Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("反执行至计划", "SFCManuftechValidator_27", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    if (entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许反执行至计划（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_28", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 委外工序
                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                    }
                    if (!status.contains(entryObj.getString("oprstatus"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“计划确认”、“下达”、“开工”、“完工”或者“关闭”时，才可反执行至计划（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_30", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 工序是否引用
                    boolean isPush = BFTrackerServiceHelper.isPush(this.entityKey, "oprentryentity", obj.getLong("id"), entryObj.getLong("id"));
                    // BFTrackerServiceHelper.isPush is asked, once per selected entry, whether
                    // this entry of this bill under this.entityKey has a downstream link; any link
                    // adds the downstream-bill error.
                    if(isPush) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序存在下游单据,不允许反执行至计划（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_148", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // The order and transfer-bill tests apply only to machining type 1003; entries
                    // of other types are never blocked by these two maps.
                    if ("1003".equals(entryObj.getString("machiningtype"))) {
                        if (entrustedOrderMap.containsValue(entryObj.getLong("id"))) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("内协加工的工序（工序序列：%1$s；工序号：%2$s），已生成内协加工工单，执行失败。", "SFCManuftechValidator_149", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        if (proTransferBillMap.containsValue(entryObj.getLong("id"))) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序存在已审核的下游工序转移单，不允许反执行至计划（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_150", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                    }
                    // The entry's Long pk matches the Long values that getBFEntryIds put into the
                    // set.
                    if (bfEntryIdSet.contains(entryObj.getPkValue())) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已经开工倒冲（工序序列：%1$s；工序号：%2$s），操作失败。", "SFCManuftechValidator_157", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
    }
    }

    /**
     * Checks the revert to confirm. Mirrors the unplan check with accepted statuses D through G,
     * but finds downstream links with one batch query through getHasTargetBillIdAndEntryIds
     * instead of one tracker call per entry, and that downstream test can be switched off by an
     * extension flag.
     */
    private void validDonothingUnconfirm(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        Set<String> status = Sets.newHashSet("D", "E", "F", "G");
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
        }
        Map<Long, Long> entrustedOrderMap = ManuftechUtil.getEntrustedOrderByOprEntryId(oprEntryIds, "pom_mftorder");
        Map<Long, Long> proTransferBillMap = ManuftechUtil.getProTransferBillByOprEntryId(oprEntryIds, "sfc_protransferbill");
        Set<Long> bfEntryIdSet = getBFEntryIds(selectedEntryIds);
        // Built once for the batch: every bill-and-entry pair that has a downstream link, as text
        // keys.
        Set<String> hasTargetBillIdAndEntryIds = getHasTargetBillIdAndEntryIds(this.dataEntities);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            if (!"C".equals(obj.get("billstatus"))) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许反执行至确认。", "SFCManuftechValidator_31", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            // 上游生产工单
            Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("反执行至确认", "SFCManuftechValidator_32", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    if (entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许反执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_33", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 委外工序
                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                    }
                    if (!status.contains(entryObj.getString("oprstatus"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“下达”、“开工”、“完工”或者“关闭”时，才可反执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_35", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 工序是否引用
                    boolean isPush = hasTargetBillIdAndEntryIds.contains(obj.getLong("id")+"-"+entryObj.getLong("id"));
                    // The key is bill id, a hyphen and entry id, the same format
                    // getHasTargetBillIdAndEntryIds produces; bill 100 with entry 7 matches
                    // "100-7". getExtMap runs again for each selected entry. sfcValExt returns
                    // true unless an extension supplies false under the BFTROWUNVAL name, so by
                    // default a downstream link blocks the revert.
                    Map<String, Boolean> extMap = getExtMap();
                    if( sfcValExt(extMap,MftOrderTechnicsCreateBillEnum.BFTROWUNVAL.getName())) {
                        if (isPush) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序存在下游单据,不允许反执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_151", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                    }
                    // Machining type 1003 adds the same order and transfer-bill tests as unplan,
                    // with messages worded for the revert to confirm.
                    if ("1003".equals(entryObj.getString("machiningtype"))) {
                        if (entrustedOrderMap.containsValue(entryObj.getLong("id"))) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("内协加工的工序（工序序列：%1$s；工序号：%2$s），已生成内协加工工单，执行失败。", "SFCManuftechValidator_149", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                        if (proTransferBillMap.containsValue(entryObj.getLong("id"))) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序存在已审核的下游工序转移单，不允许反执行至确认（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_152", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                    }
                    if (bfEntryIdSet.contains(entryObj.getPkValue())) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已经开工倒冲（工序序列：%1$s；工序号：%2$s），操作失败。", "SFCManuftechValidator_157", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
    }
    }

    /**
     * Collects, for the bills in the batch, every row that has downstream links, as bill id and
     * entry id joined by a hyphen. The sets are sized from the argument while the ids are read
     * from this.dataEntities; the only caller passes that same array. An empty batch gives an
     * empty set.
     */
    private  Set<String> getHasTargetBillIdAndEntryIds(ExtendedDataEntity[] dataEntities) {
        Set<String>  hasTargetBillIdAndEntryIds = new HashSet<>(dataEntities.length);
        Set<Long> billIds  = new HashSet<>(dataEntities.length);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            billIds.add(obj.getLong("id"));
        }
        OperateOption option = OperateOption.create();
        // The option is created fresh for this call and carries only botp_track_only_dirty_link;
        // the tracker is asked about the entity name sfc_manftech, not about this.entityKey as in
        // the unplan check.
        option.setVariableValue("botp_track_only_dirty_link", "true");
        List<BFRowLinkDownNode> linkNodes = BFTrackerServiceHelper.loadLinkDownNodes("sfc_manftech", billIds.toArray(new Long[0]), option);
        // A null result or a node without a row id adds nothing, so the set can come back empty
        // and then no entry counts as pushed.
        if(linkNodes != null) {
            for (BFRowLinkDownNode linkNode : linkNodes) {
                BFRowId bFRowId = linkNode.getRowId();
                if( bFRowId != null) {
                    hasTargetBillIdAndEntryIds.add(bFRowId.getBillId()+"-"+ bFRowId.getEntryId());
                }
            }
        }
        return hasTargetBillIdAndEntryIds;
    }

    /**
     * Reads a Boolean switch whose default is on: a missing key or a null value gives true,
     * otherwise the stored value is returned. Example: an empty map gives true, a map with the
     * name set to false gives false, one with true gives true.
     */
    private boolean sfcValExt(Map<String, Boolean> maps,String name) {
        boolean flag = true;
        Boolean aBoolean = maps.get(name);
        if (Objects.nonNull(aBoolean)) {
            flag = Boolean.TRUE.equals(aBoolean);
        }
        return flag;
    }

    /**
     * Builds a plugin proxy over MftOrderTechCreateBillServiceImpl for extension point
     * SFC_MFTORDERCREATETECHNICS_EXT and gathers the manuInBillVal results through
     * callReplaceIfPresent. Only the first map of the returned list is used; a null or empty list
     * leaves the new empty HashMap, which sfcValExt reads as every switch on.
     */
    private  Map<String, Boolean> getExtMap() {
        MftOrderTechCreateBillServiceImpl extPluginClass = new MftOrderTechCreateBillServiceImpl();
        PluginProxy<MftOrderTechCreateBillServiceExt> valExt = PluginProxy.create(extPluginClass, MftOrderTechCreateBillServiceExt.class, "SFC_MFTORDERCREATETECHNICS_EXT", null);
        List<Map<String, Boolean>> maps = valExt.callReplaceIfPresent(ext -> ext.manuInBillVal());
        Map<String, Boolean> map = new HashMap<>(16);
        if( Objects.nonNull(maps) && !maps.isEmpty()) {
            map = maps.get(0);
        }
        return map;
    }

    /**
     * Checks the revert to release. Runs the task-status test upstream, then requires status E, F
     * or G for each selected entry and rejects entries that already have a process report, entries
     * of machining type 1003 that a transfer bill points at, and entries returned by
     * getBFEntryIds.
     */
    private void validDonothingUnrelease(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        Set<String> status = Sets.newHashSet("E", "F", "G");
        // Entry ids are kept as strings here because ReportUtil is called with a set of strings;
        // the transfer-bill lookup gets them converted with NumberUtils.toLong, which maps
        // non-numeric text to 0.
        Set<String> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            oprEntryIds.addAll(entryCol.stream().map(x -> x.getString("id")).collect(Collectors.toSet()));
        }
        // Values of processReportMap are strings and are compared with the entry id fetched as a
        // string, matching the form the ids were queried with.
        Map<Long, String> processReportMap = ReportUtil.getProcessReportByOprEntryId(oprEntryIds, "sfc_processreportbill");
        Map<Long, Long> proTransferBillMap = ManuftechUtil.getProTransferBillByOprEntryId(oprEntryIds.stream().map(x -> NumberUtils.toLong(x)).collect(Collectors.toSet()), "sfc_protransferbill");
        Set<Long> bfEntryIdSet = getBFEntryIds(selectedEntryIds);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            if (!"C".equals(obj.get("billstatus"))) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许反执行至下达。", "SFCManuftechValidator_36", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            // 上游生产工单
            Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("反执行至下达", "SFCManuftechValidator_37", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    if (entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许反执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_38", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 委外工序
                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                    }
                    if (!status.contains(entryObj.getString("oprstatus"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“开工”、“完工”或者“关闭”时，才可反执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_40", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // An entry with any process report pointing at it cannot be reverted to
                    // release, regardless of its machining type.
                    if (processReportMap.containsValue(entryObj.getString("id"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已汇报，不允许反执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_153", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    if ("1003".equals(entryObj.getString("machiningtype"))) {
                        if (proTransferBillMap.containsValue(entryObj.getLong("id"))) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序存在已审核的下游工序转移单，不允许反执行至下达（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_154", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                        }
                    }
                    // The same backflush test as unplan and unconfirm.
                    if (bfEntryIdSet.contains(entryObj.getPkValue())) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已经开工倒冲（工序序列：%1$s；工序号：%2$s），操作失败。", "SFCManuftechValidator_157", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
    }
    }

    /**
     * Returns the source entry ids found on im_mdc_mftproorder rows whose billentry.srcbillentryid
     * is one of the given ids; duplicates collapse in the set. The DataSet sits in
     * try-with-resources so it is closed even when reading it throws.
     */
    private Set<Long> getBFEntryIds(List<Object> selectedEntryIds) {
        // 查询已生成开工倒冲单据的工序分录ID
        QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", selectedEntryIds);
        BusinessDataServiceHelper.load("im_mdc_mftproorder", "id,billno,billentry.srcbillid,billentry.srcbillentryid", new QFilter[]{qfilter});
        Set<Long> bfEntryIdSet = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("querymftpro", "im_mdc_mftproorder", "id,billno,billentry.srcbillid,billentry.srcbillentryid", new QFilter[]{qfilter}, null)) {
            for (Row d : ds) {
                bfEntryIdSet.add(d.getLong("billentry.srcbillentryid"));
            }
        }
        return bfEntryIdSet;
    }

    /**
     * Checks the revert to start. Runs only the task-status test upstream; each selected entry
     * must not be voided and must have status F or G.
     */
    private void validDonothingUnstart(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        Set<String> status = Sets.newHashSet("F", "G");
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            if (!"C".equals(obj.get("billstatus"))) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许反执行至开工。", "SFCManuftechValidator_41", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            // 上游生产工单
            Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("反执行至开工", "SFCManuftechValidator_42", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    if (entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许反执行至开工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_43", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 委外工序
                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                    }
                    if (!status.contains(entryObj.getString("oprstatus"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“完工”或者“关闭”时，才可反执行至开工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_45", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
    }
    }

    /**
     * Checks the revert to finish. Runs only the task-status test upstream; the status test below
     * compares against the single code G through String.contains.
     */
    private void validDonothingUnfinish(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            if (!"C".equals(obj.get("billstatus"))) {
                rejectedBillPKs.add(billPK);
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("工序计划未审核，不允许反执行至完工。", "SFCManuftechValidator_46", "mmc-sfc-opplugin", new Object[0]));
                continue;
            }
            // 上游生产工单
            Map<String, Object> map = orderByEntryId.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", obj.getString("billno"), ResManager.loadKDString("反执行至完工", "SFCManuftechValidator_47", "mmc-sfc-opplugin", new Object[0]), map, ResManager.loadKDString("生产", "SFCManuftechValidator_145", "mmc-sfc-opplugin", new Object[0]));
            if (error.length() > 0) {
                this.addErrorMessage(dataEntities[i], error.toString());
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    if (entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许反执行至完工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_48", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 委外工序
                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                    }
                    if (!"G".contains(entryObj.getString("oprstatus"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“关闭”时，才可反执行至完工（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_50", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
    }
    }

    /**
     * Checks voiding. Unlike the other row checks it has no bill-status or upstream test: each
     * selected entry only needs status A, B or C and must not be voided already, and both errors
     * can be reported for one entry.
     */
    private void validDonothingCancel(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        Set<String> status = Sets.newHashSet("A", "B", "C");
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    if (!status.contains(entryObj.getString("oprstatus"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序状态为“创建”、“计划”或者“计划确认”时，才可作废（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_51", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 委外工序
                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                    }
                    if (entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序已作废，不允许重复作废（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_53", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
    }
    }

    /**
     * Checks un-voiding. No bill-status or upstream test: each selected entry must be voided, and
     * an entry that was ever split cannot be restored.
     */
    private void validDonothingUnCancel(Map<Long, Map<String, Object>> orderByEntryId) {
        LinkedHashSet<Object> rejectedBillPKs = new LinkedHashSet<>();
        List<Object> selectedEntryIds = CheckUtil.getManftechEntryID(getOption().getVariableValue("operateOption"));
        if (selectedEntryIds == null) {
            return;
        }
        Set<Object> existsIDSet = CheckUtil.getExistsIDSet(dataEntities);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            Object billPK = obj.getPkValue();
            List<String> errors = new ArrayList<>();
            if (rejectedBillPKs.contains(billPK) || CheckUtil.getDynamicObjectTypeName(obj) == null) {
                continue;
            } else if (!CheckUtil.isDataChange(errors, existsIDSet.contains(billPK))) {
                this.addErrorMessage(i, errors);
                continue;
            }
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                if (selectedEntryIds.contains(entryObj.getPkValue())) {
                    if (!entryObj.getBoolean("oprinvalid")) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序未作废，不允许反作废（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_54", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                    // 委外工序
                    if ("1002".equals(entryObj.getString("machiningtype")) && "sfc_manftech".equals(obj.getDataEntityType().getName())) {
                    }
                    // 工序是否拆分
                    BigDecimal sumSchQty = entryObj.getBigDecimal("oprtotalsplitqty");
                    // Any positive oprtotalsplitqty blocks the un-void; zero passes. Example: 0
                    // adds nothing, 5 adds the split error naming the entry.
                    if (sumSchQty.compareTo(BigDecimal.ZERO)>0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序发生过拆分，不允许反作废（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_138", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
    }
    }

    /**
     * Returns the base class's property set unchanged, so this validator requests no extra
     * properties of its own.
     */
    @Override
    public Set<String> preparePropertys() {
        return super.preparePropertys();
    }

    /**
     * @description: 保存校验
     */
    private void saveCheck(String operate, int i, Map<Long, Map<String, Object>> map, Map<Object,DynamicObject> processRouteMap, Map<Long, Long> manftech) {
        // Save checks the header through checkHead, which also runs the duplicate-plan rule and
        // checkUnit, and then each operation entry: headqty and operationqty must be present and
        // non-zero, so negatives pass, headunit must be set, and at least one activity row must
        // exist. Each activity needs a non-blank processstage and both formula references, and the
        // two formula fields share one message.
        DynamicObject obj = dataEntities[i].getDataEntity();
        //表头校验
        checkHead(obj, operate, i,  map, processRouteMap, manftech);
        DynamicObject material = obj.getDynamicObject("material");
        DynamicObject processroute = obj.getDynamicObject("processroute");
        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("oprentryentity");
        if (entryCol.size() > 0) {
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject entryObj = entryCol.get(j);
                // 表头数量
                if (isNull(entryObj.get("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_56", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                        entryObj.getString("oprno")));
                }
                // 工序数量
                if (isNull(entryObj.get("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_57", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                        entryObj.getString("oprno")));
                }
                // 表头单位
                if (isNull(entryObj.getDynamicObject("headunit"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_58", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                        entryObj.getString("oprno")));
                }
                //工序工序活动分录至少录入一条
                DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("actsubentryentity");
                // An empty activity list is reported with the material number and the route
                // number; a missing material or route puts an empty string in its place.
                if (subEntryCol.size() == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("根据物料（编码：%1$s）工艺路线（编号：%2$s）生成的工序计划中工序信息至少录入一条工序活动（工序序列：%3$s；工序号：%4$s）。",
                            "SFCManuftechValidator_59", "mmc-sfc-opplugin", new Object[0]), material != null ? material.getString("number") : "", processroute != null? processroute.get("number") :"", entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // k+1 turns the zero-based index into the row number shown to the user; the third
                // activity row appears as 3 in the message.
                for (int k = 0; k < subEntryCol.size(); k++){
                    DynamicObject subEntryObj = subEntryCol.get(k);
                    // 工序阶段
                    if (isNull(subEntryObj.getString("processstage"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_60", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                            entryObj.getString("oprno"), k+1));
                    }
                    // 标准公式
                    if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_61", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                            entryObj.getString("oprno"), k+1));
                    }
                    if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_61", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                            entryObj.getString("oprno"), k+1));
                    }
                }
            }
        }
    }

    /**
     * Shared header test for save and submit: org, billno, mftentryseq and billtype must be
     * filled, then the duplicate-plan rule runs, then checkUnit. Every failure is reported on its
     * own, so one bill can receive several header errors.
     */
    private void checkHead(DynamicObject obj, String operate, int i, Map<Long, Map<String, Object>> map, Map<Object, DynamicObject> processRouteMap, Map<Long, Long> manftech) {
        // 生产组织
        if (isNull(obj.getDynamicObject("org"))) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“生产组织”不能为空。", "SFCManuftechValidator_62", "mmc-sfc-opplugin", new Object[0])));
        }
        // 单据编号
        if (isNull(obj.getString("billno"))) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("请填写“单据编码”。", "SFCManuftechValidator_63", "mmc-sfc-opplugin", new Object[0])));
        }
        // 生产工单行号
        if (isNull(obj.getDynamicObject("mftentryseq"))) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“生产工单行号”不能为空。", "SFCManuftechValidator_64", "mmc-sfc-opplugin", new Object[0])));
        }
        // 单据类型
        if (isNull(obj.getDynamicObject("billtype"))) {
            this.addErrorMessage(dataEntities[i], ResManager.loadKDString("请填写“单据类型”。", "SFCManuftechValidator_65", "mmc-sfc-opplugin", new Object[0]));
        }
        // A bill whose order entry already has another plan, found outside this batch with
        // plantype other than E, is rejected unless the bill's own plantype is E. Example: entry
        // 55 maps to plan 900 and this bill on entry 55 has plantype A, so the error names the
        // order number, the order line and this bill's billno.
        if (!isNull(obj.getDynamicObject("mftentryseq")) && manftech != null && manftech.get(obj.getDynamicObject("mftentryseq").getLong("id")) != null) {
            if (!"E".equals(obj.get("plantype"))) {
                String message = String.format(ResManager.loadKDString("生产工单已存在工序计划（工单编号：%1$s；工单行号：%2$s；工序计划编号：%3$s）。", "SFCManuftechValidator_66", "mmc-sfc-opplugin", new Object[0]),
                        obj.getDynamicObject("mftentryseq").getString("headbillno"),
                        obj.getDynamicObject("mftentryseq").getString("entryseq"), obj.getString("billno"));
                this.addErrorMessage(dataEntities[i], message);
            }
        }
        // 单位换算校验
        checkUnit(obj, operate, i, map, processRouteMap);

    }

    /**
     * For each process entry of the cached route, asks BaseDataServiceHelper.getMUConv for a
     * conversion between the bill's base unit and that entry's head unit for the order-entry
     * material; a null result, a zero denominator or any exception gives the same error naming
     * both units and the operation. Returns early without error when the bill has no route or no
     * order entry.
     */
    private void checkUnit(DynamicObject obj, String operate, int i, Map<Long, Map<String, Object>> map, Map<Object,DynamicObject> processRouteMap) {
        logger.info(String.format("工序计划保存校验：checkUnit：%1$s", map));
        // 表头单位校验
        DynamicObject processRoute = obj.getDynamicObject("processroute");
        if(processRoute == null) {
            return;
        }
        // The bill's route reference is replaced by the full cached copy keyed by its pk, since
        // the process entries are read from that copy.
        processRoute = processRouteMap.get(processRoute.getPkValue());

        DynamicObject mftEntrySeq = obj.getDynamicObject("mftentryseq");
        if (mftEntrySeq == null) {
           return;
        }

        // 基本单位校验
        DynamicObject baseUnit = obj.getDynamicObject("baseunit");
        Map<String, Object> orderRow = map.get(mftEntrySeq.getLong("id"));
        logger.info(String.format("工序计划保存校验工单分录object：%1$s", orderRow));
        String baseUnitName;
        // A missing unit or name becomes a single space, so the error message still formats with a
        // placeholder.
        if (baseUnit != null && baseUnit.getString("name") != null) {
            baseUnitName = baseUnit.getString("name");
        } else {
            baseUnitName = " ";
        }

        DynamicObjectCollection processEntry = processRoute.getDynamicObjectCollection("processentry");
        for (DynamicObject process : processEntry) {
            DynamicObject headUnit = process.getDynamicObject("headunit");
            String headUnitName;
            if (headUnit != null && headUnit.getString("name") != null) {
                headUnitName = headUnit.getString("name");
            } else {
                headUnitName = " ";
            }
            try {
                // One lookup per process entry; a null order row or unit is passed as a null id
                // instead of skipping the call.
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(orderRow == null ? null : (Long)orderRow.get("treeentryentity.materielmasterid"), baseUnit == null ? null : baseUnit.getLong("id"), headUnit == null ? null : headUnit.getLong("id"));
                if(muConv == null || muConv.getInt("denominator") == 0){
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺路线表头单位（名称：%1$s）和物料基本单位（名称：%2$s）不存在单位换算关系，%3$s失败。", "SFCManuftechValidator_133", "mmc-sfc-opplugin", new Object[0]),  headUnitName, baseUnitName, OperateEnum.getValue(operate)));
                }
            } catch (Exception e) {
                logger.info("调用物料基本单位与工艺路线表头单位换算关系异常：" + e);
                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("工艺路线表头单位（名称：%1$s）和物料基本单位（名称：%2$s）不存在单位换算关系，%3$s失败。", "SFCManuftechValidator_133", "mmc-sfc-opplugin", new Object[0]), headUnitName, baseUnitName, OperateEnum.getValue(operate)));
            }

        }
    }

    /**
     * @description: 反审核校验
     */
    private void unauditCheck(int i, Map<Long, Long> data, Map<Long, Map<String, Object>> map) {
        // Rejects the unaudit when the bill's own pk is among the ids getSfcManftech returned,
        // then tests the upstream order row when the bill has an order entry and a row was found
        // for it.
        DynamicObject obj = dataEntities[i].getDataEntity();
        if (data.containsKey(obj.getPkValue())) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("下游存在工序计划，不允许反审核。", "SFCManuftechValidator_68", "mmc-sfc-opplugin", new Object[0])));
        }
        if (obj.getDynamicObject("mftentryseq") != null) {
            Map<String, Object> order = map.get(obj.getDynamicObject("mftentryseq").getLong("id"));
            if (order != null) {
                // The order line's bizstatus must be A; any other value, including null, adds the
                // business-status error with the order number and line.
                if (!"A".equals(order.get("treeentryentity.bizstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("生产工单业务状态为“正常”，才可%3$s（工单编号：%1$s；工单行号：%2$s）。", "SFCManuftechValidator_130", "mmc-sfc-opplugin", new Object[0]), order.get("billno"),
                            order.get("treeentryentity.seq"), OperateEnum.getValue("unaudit")));
                }
                DynamicObject transactionType = obj.getDynamicObject("transactiontype");
                // All three conditions must hold: planstatus C on the order line, a transaction
                // type on the bill, and its ismanufetchchange flag set. A bill without a
                // transaction type never fails this test.
                if("C".equals(order.get("treeentryentity.planstatus")) && transactionType != null && transactionType.getBoolean("ismanufetchchange")){
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("生产工单的“计划状态”为“下达”且生产事务类型启用工序计划变更，工序计划反审核失败。", "SFCManuftechValidator_158", "mmc-sfc-opplugin", new Object[0])));
                 }
            }

        }

    }

    /**
     * @description: 删除校验
     */
    private void deleteCheck(int i, Map<Long, Long> sfcManftech) {
        // Every operation entry, selected or not, must have status A, B or C; each entry outside
        // that set adds its own error, so a bill with three released operations gets three
        // messages, and the downstream-plan test still runs after them.
        DynamicObject obj = dataEntities[i].getDataEntity();
        DynamicObjectCollection oprentrys = obj.getDynamicObjectCollection("oprentryentity");
        // 仅“创建”、“计划”、“计划确认”状态的工序允许删除
        Set<String> strs = Sets.newHashSet("A", "B", "C");
        for (DynamicObject opr : oprentrys) {
            if (!strs.contains(opr.getString("oprstatus"))) {
                String oprParent = opr.getString("oprparent");
                String oprNo = opr.getString("oprno");
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("存在下达或后续操作，不允许删除（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "SFCManuftechValidator_71", "mmc-sfc-opplugin", new Object[0]), obj.getString("billno"), oprParent, oprNo));
            }
        }
        if (sfcManftech.containsKey(obj.getPkValue())) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("下游存在工序计划，不允许删除。", "SFCManuftechValidator_72", "mmc-sfc-opplugin", new Object[0])));
        }
    }

    /**
     * @description: 获取工序计划id
     */
    private Map<Long, Long> getSfcManftech(Set<String> parentPlanIds) {
        // Returns the given ids that some plan names as its parentplanid, that is the bills that
        // have a child plan, each mapped to itself so callers only need containsKey on a bill's
        // pk. No matching row gives an empty map.
        Map<Long, Long> result = new HashMap<>(16);
        QFilter filter = new QFilter("parentplanid", "in", parentPlanIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getSfcManftech", "sfc_manftech", "parentplanid", new QFilter[]{filter}, "")) {
            while (dataSet.hasNext()) {
                Long parentPlanId = Long.valueOf(dataSet.next().getString("parentplanid"));
                result.put(parentPlanId, parentPlanId);
            }
        }
        return result;
    }

    /**
     * @description: 获取工单是否存在工序计划
     */
    private Map<Long, Long> getSfcManftechByOrderEntryId(Set<Long> orderEntryId, Set<Long> ids) {
        // Maps an order entry id to the id of a plan on that entry, excluding plans in ids and
        // plans with plantype E. When several plans share an order entry the last row read wins,
        // which checkHead does not care about since it only tests for presence.
        Map<Long, Long> result = new HashMap<>(16);
        QFilter filter = new QFilter("mftentryseq", "in", orderEntryId);
        QFilter filter1 = new QFilter("id", "not in", ids);
        QFilter filter2 = new QFilter("plantype", "!=", "E");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getSfcManftechByOrderEntryId", "sfc_manftech", "mftentryseq,id", new QFilter[]{filter, filter1, filter2}, "")) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                result.put(next.getLong("mftentryseq"), next.getLong("id"));
            }
        }
        return result;
    }

    /**
     * @description: 审核校验
     */
    private void auditCheck(int i, Map<Long, Map<String, Object>> map, Map<Object, DynamicObject> orgMap) {
        // order is the prefetched order-entry row; a null row skips both tests. The
        // unaudited-order test is skipped whenever the option contains autoAudit, whatever its
        // value, while bizstatus A is required in every case.
        DynamicObject obj = dataEntities[i].getDataEntity();
        Map<String, Object> order = map.get(obj.getDynamicObject("mftentryseq").getLong("id"));
        if(order != null && !"C".equals(order.get("billstatus"))  && !this.getOption().containsVariable("autoAudit")){
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("上游单据生产工单（编号：%1$s）未审核。", "SFCManuftechValidator_73", "mmc-sfc-opplugin", new Object[0]), order.get("billno")));
        }
        if (order != null && !"A".equals(order.get("treeentryentity.bizstatus"))) {
            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("生产工单业务状态为“正常”，才可%3$s（工单编号：%1$s；工单行号：%2$s）。", "SFCManuftechValidator_130", "mmc-sfc-opplugin", new Object[0]), order.get("billno"),
                    order.get("treeentryentity.seq"), OperateEnum.getValue("audit")));
        }
    }

    /**
     * @description: 提交校验
     */
    private void submitCheck(String operate, Map<Long, Map<String, Object>> map, Map<Object,DynamicObject> processRouteMap, Map<Long, Long> mftech) {
        // The work centers of every operation in the batch are collected first so
        // WorkcenterQueryHelper is queried once; QueryOrderUtil.queryWorkCenter later reads that
        // map for each entry.
        Set<Object> workCenterIds = new HashSet<Object>(16);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("oprentryentity");
            workCenterIds.addAll(collection.stream().filter(x->x.getDynamicObject("oprworkcenter")!= null).map(x -> x.getDynamicObject("oprworkcenter").getPkValue()).collect(Collectors.toSet()));
        }
        Map<Object,DynamicObject> workCenter = WorkcenterQueryHelper.getDataCacheBySet(workCenterIds);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            // 表头校验
            checkHead(obj, operate, i, map, processRouteMap, mftech);
            // 数量
            if (isNull(obj.getBigDecimal("qty")) || obj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
                // qty must be present and non-zero; a negative quantity passes this test.
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“数量”不能为0。", "SFCManuftechValidator_75", "mmc-sfc-opplugin", new Object[0])));
            }
            // 事务类型
            if (isNull(obj.getDynamicObject("transactiontype"))) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“事务类型”不能为空。", "SFCManuftechValidator_76", "mmc-sfc-opplugin", new Object[0])));
            }
            // 计划开工时间
            if (isNull(obj.get("planstarttime"))) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划开工时间”不能为空。", "SFCManuftechValidator_77", "mmc-sfc-opplugin", new Object[0])));
            }
            // 计划完工时间
            if (isNull(obj.get("planfinishtime"))) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划完工时间”不能为空。", "SFCManuftechValidator_78", "mmc-sfc-opplugin", new Object[0])));
            }
            // 计划类型
            if (isNull(obj.getString("plantype"))) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划类型”不能为空。", "SFCManuftechValidator_79", "mmc-sfc-opplugin", new Object[0])));
            }
            // 工序序列是否为空
            DynamicObjectCollection proEntry = obj.getDynamicObjectCollection("proentryentity");
            // An empty sequence list is reported, and every sequence row is still checked on its
            // own even when other header fields failed.
            if (proEntry.size() == 0) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列信息不允许为空。", "SFCManuftechValidator_80", "mmc-sfc-opplugin", new Object[0])));
            }
            // 工序序列
            for (int j = 0; j < proEntry.size(); j++) {
                DynamicObject entryObj = proEntry.get(j);
                // 序列号：
                if (isNull(entryObj.getString("processseq"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列列表第%1$s行分录的“序列号”不能为空。", "SFCManuftechValidator_81", "mmc-sfc-opplugin", new Object[0]), j + 1));
                }
                // 序列名称
                if (isNull(entryObj.getString("processseqname"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“序列名称”不能为空。", "SFCManuftechValidator_82", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("processseq")));
                }
                // Sequence types A and D skip the relation and transfer tests; any other type,
                // blank included, needs processrelation, processoutput and processinput, and the
                // input must not be below the output. NumberUtils.toInt turns blank or non-numeric
                // text into 0, so input "10" with output "20" fails (10 < 20), while input "x"
                // with output "0" passes (0 < 0 is false).
                if (!"A".equals(entryObj.getString("processseqtype")) && !"D".equals(entryObj.getString("processseqtype"))) {
                    // 并行关系
                    if (isNull(entryObj.getString("processrelation"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“并行关系”不能为空。", "SFCManuftechValidator_83", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("processseq")));
                    }
                    // 转出工序
                    if (isNull(entryObj.getString("processoutput"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“转出工序”不能为空。", "SFCManuftechValidator_84", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("processseq")));
                    }
                    // 转入工序
                    if (isNull(entryObj.getString("processinput"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“转入工序”不能为空。", "SFCManuftechValidator_85", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("processseq")));
                    }
                    // 转入工序>转出工序
                    if (NumberUtils.toInt(entryObj.getString("processinput")) < NumberUtils.toInt(entryObj.getString("processoutput"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）的“转入工序”不能小于“转出工序”。", "SFCManuftechValidator_86", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("processseq")));
                    }
                }
                // 工序序列至少包含一条工序
                Set<String> collect = obj.getDynamicObjectCollection("oprentryentity").stream().filter(x -> StringUtils.isNotBlank(x.getString("oprparent"))).map(x -> x.getString("oprparent")).collect(Collectors.toSet());
                if (!collect.contains(entryObj.getString("processseq"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）至少录入一条工序。", "SFCManuftechValidator_87", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("processseq")));
                }
            }
            DynamicObjectCollection oprEntry = obj.getDynamicObjectCollection("oprentryentity");
            if (oprEntry.size() == 0) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序列表信息不允许为空。", "SFCManuftechValidator_88", "mmc-sfc-opplugin", new Object[0])));
            }
            // 工序列表
            DynamicObject orgObject = obj.getDynamicObject("org");
            for (int j = 0; j < oprEntry.size(); j++) {
                DynamicObject entryObj = oprEntry.get(j);
                // 工序号
                String opr = entryObj.getString("oprno");
                // The operation number must be numeric text as judged by the platform's
                // StringUtils; a blank number also gets its own error further down.
                if (!kd.bos.util.StringUtils.isNumberString(opr)) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序号不合法（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_89", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // 加工类型
                String oprparent = entryObj.getString("oprparent");
                String machiningtype = entryObj.getString("machiningtype");
                if(StringUtils.isBlank(machiningtype)) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“加工类型”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_155", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));
                }
                // Machining type 1004 is never accepted on an operation, whatever else the entry
                // holds.
                if(StringUtils.equals("1004", machiningtype)) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“加工类型”不能为“不限制”（工序序列：%1$s；工序号：%2$s），请修改。", "SFCManuftechValidator_140", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));
                }
                DynamicObject oprorg = entryObj.getDynamicObject("oprorg");
                // Orgs are compared by pk text. Type 1003 must use an org other than the header's,
                // and every other type must use the header's org; when either org is missing the
                // test is skipped and the blank-org test below reports the gap.
                if(StringUtils.equals("1003", machiningtype)) {
                    if(orgObject != null && oprorg != null && StringUtils.equals(oprorg.getPkValue().toString(), orgObject.getPkValue().toString())) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“加工类型”为“内协加工”（工序序列：%1$s；工序号：%2$s），“加工组织”不能与表头中“生产组织”一致，请修改。", "SFCManuftechValidator_156", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));
                    }
                } else {
                    if(orgObject != null && oprorg != null && !StringUtils.equals(oprorg.getPkValue().toString(), orgObject.getPkValue().toString())) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“加工类型”不为“内协加工”（工序序列：%1$s；工序号：%2$s），“加工组织”须与表头中“生产组织”一致，请修改。", "SFCManuftechValidator_143", "mmc-sfc-opplugin", new Object[0]), oprparent, entryObj.getString("oprno")));
                    }
                }
                // 委外加工：采购组织
                if("1002".equals(machiningtype)) {
                    // 采购组织
                    if (isNull(entryObj.get("purchaseorg"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("委外加工的工序，“采购组织”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_90", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
                // 工序序列
                if (isNull(entryObj.get("oprparent"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序“%1$s”的“工序序列”不能为空。", "SFCManuftechValidator_94", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprno")));
                } else {
                    // Each operation's oprparent must name an existing sequence; blank processseq
                    // values are left out of the set so they never match.
                    Set<String> collect = obj.getDynamicObjectCollection("proentryentity").stream().filter(x -> StringUtils.isNotBlank(x.getString("processseq"))).map(x -> x.getString("processseq")).collect(Collectors.toSet());
                    if (!collect.contains(entryObj.get("oprparent"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%s）不存在。", "SFCManuftechValidator_95", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent")));
                    }
                }
                // 加工组织
                if (isNull(entryObj.getDynamicObject("oprorg"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“加工组织”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_159", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // 工作中心
                if (isNull(entryObj.getDynamicObject("oprworkcenter"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工作中心”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_97", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // 工序号
                if (isNull(entryObj.getString("oprno"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序序列（%1$s）下工序列表第%2$s行分录的“工序号”不能为空。", "SFCManuftechValidator_98", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), j + 1));
                }
                // 工序说明
                if (isNull(entryObj.getString("oprdescription"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序说明”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_99", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // 工序控制策略
                if (isNull(entryObj.getDynamicObject("oprctrlstrategy"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序控制策略”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_100", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // 状态
                if (isNull(entryObj.getString("oprstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“状态”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_101", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"), entryObj.getString("oprno")));
                }
                // 工序标准数量
                if (isNull(entryObj.get("oprstandardqty")) || entryObj.getBigDecimal("oprstandardqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序标准数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_134", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 工序单位
                if (isNull(entryObj.getDynamicObject("oprunit"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_103", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 计划开始时间
                if (isNull(entryObj.get("oprplanbegintime"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划开始时间”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_104", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 计划完成时间
                if (isNull(entryObj.get("oprplanfinishtime"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“计划完成时间”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_135", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 汇报上限比例
                if (isNull(entryObj.get("upperratio")) || entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
                    // Zero is accepted for both report ratios; only a null or negative value
                    // fails. Example: -0.5 fails and 0 passes.
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“汇报上限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_106", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 汇报下限比例
                if (isNull(entryObj.get("floorratio")) || entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“汇报下限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_107", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 表头数量
                if (isNull(entryObj.get("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_56", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 工序数量
                if (isNull(entryObj.get("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“工序数量”不能为0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_57", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 基本批量
                if (isNull(entryObj.get("basebatchqty")) || entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“基本批量”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_108", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 表头单位
                if (isNull(entryObj.getDynamicObject("headunit"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_109", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 检验方式
                if (StringUtils.isBlank(entryObj.getString("inspectiontype"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“检验方式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_131", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 是否启用首检、检验控制方式
                if (entryObj.getBoolean("firstinspection") && StringUtils.isBlank(entryObj.getString("firstinspectioncontrol"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序启用首检，“检验控制方式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_132", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 最早开工时间
                if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprlatestbegintime") != null
                        && entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprlatestbegintime"))) {
                    // Date.after is strict, so equal times pass, and the test is skipped when
                    // either time is empty. Example: earliest start 10:00 with latest start 09:00
                    // fails; both at 09:00 pass. The three tests that follow use the same rule for
                    // the other pairs.
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“最早开工时间”须早于等于“最晚开工时间”（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_110", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 最早完工时间
                if (entryObj.getDate("oprearliestfinishtime") != null && entryObj.getDate("oprlatestfinishtime") != null
                        && entryObj.getDate("oprearliestfinishtime").after(entryObj.getDate("oprlatestfinishtime"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“最早完工时间”不能晚于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_111", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 最早开工时间
                if (entryObj.getDate("oprearliestbegintime") != null && entryObj.getDate("oprearliestfinishtime") != null
                        && entryObj.getDate("oprearliestbegintime").after(entryObj.getDate("oprearliestfinishtime"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“最早开工时间”须早于等于“最早完工时间”（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_112", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 最晚开工时间
                if (entryObj.getDate("oprlatestbegintime") != null && entryObj.getDate("oprlatestfinishtime") != null
                        && entryObj.getDate("oprlatestbegintime").after(entryObj.getDate("oprlatestfinishtime"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的“最晚开工时间”须早于等于“最晚完工时间”（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_113", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // 是否启用拆分排程
                if (entryObj.getBoolean("oprissplit")) {
                    // 建议拆分数量
                    BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                    // With split scheduling on, a zero suggested split quantity or a zero minimum
                    // work time is reported; with it off, only negative values are.
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序启用拆分排程，“建议拆分数量”须大于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_136", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("oprparent"),
                                entryObj.getString("oprno")));
                    }
                    // 最小加工时间
                    qty = entryObj.getBigDecimal("oprminworktime");
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序启用拆分排程，“最小加工时间”须大于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_115", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("oprparent"),
                                entryObj.getString("oprno")));
                    }
                } else {
                    // 建议拆分数量
                    BigDecimal qty = entryObj.getBigDecimal("oprsuggestsplitqty");
                    if (qty.compareTo(BigDecimal.ZERO) < 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“建议拆分数”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_116", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("oprparent"),
                                entryObj.getString("oprno")));
                    }
                    // 最小加工时间
                    qty = entryObj.getBigDecimal("oprminworktime");
                    if (qty.compareTo(BigDecimal.ZERO) < 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“最小加工时间”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_117", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("oprparent"),
                                entryObj.getString("oprno")));
                    }
                }
                // 是否重叠工序
                if (entryObj.getBoolean("oprisprocessoverlap")) {
                    // 重叠最小时间
                    BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                    // The overlap flag works the same way: when it is on, a zero minimum overlap
                    // time or overlap quantity is reported; when it is off, only negatives are.
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("重叠工序，“重叠最小时间”须大于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_118", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("oprparent"),
                                entryObj.getString("oprno")));
                    }
                    // 重叠批量
                    qty = entryObj.getBigDecimal("oproverlapqty");
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("重叠工序，“重叠批量”须大于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_137", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("oprparent"),
                                entryObj.getString("oprno")));
                    }
                } else {
                    // 重叠最小时间
                    BigDecimal qty = entryObj.getBigDecimal("oprminoverlaptime");
                    if (qty.compareTo(BigDecimal.ZERO) < 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“重叠最小时间”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_120", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("oprparent"),
                                entryObj.getString("oprno")));
                    }
                    // 重叠批量
                    qty = entryObj.getBigDecimal("oproverlapqty");
                    if (qty.compareTo(BigDecimal.ZERO) < 0) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("“重叠批量”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_121", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("oprparent"),
                                entryObj.getString("oprno")));
                    }
                }

                // 排程分录
                DynamicObjectCollection resEntry = entryObj.getDynamicObjectCollection("ressubentryentity");
                // Every scheduling row needs a resource; the row number is not part of this
                // message.
                for (int k = 0; k < resEntry.size(); k++){
                    DynamicObject subEntryObj = resEntry.get(k);
                    // 资源
                    if (isNull(subEntryObj.getDynamicObject("schresource"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序排程分录中，“资源编码”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_122", "mmc-sfc-opplugin", new Object[0]),
                                entryObj.getString("oprparent"),
                                entryObj.getString("oprno")));
                    }
                }

                // 工序活动
                DynamicObjectCollection actEntry = entryObj.getDynamicObjectCollection("actsubentryentity");
                if(actEntry.size() == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序至少录入一条工序活动（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_123", "mmc-sfc-opplugin", new Object[0]),
                            entryObj.getString("oprparent"),
                            entryObj.getString("oprno")));
                }
                // Maps activity pk to a Boolean for this entry's work center, taken from the map
                // prepared before the loop; it decides below whether an activity's actqty must be
                // positive.
                Map<Object, Boolean> queryWorkCenter = QueryOrderUtil.queryWorkCenter(entryObj, workCenter);
                for (int k = 0; k < actEntry.size(); k++){
                    DynamicObject subEntryObj = actEntry.get(k);
                    // 工序阶段
                    if (isNull(subEntryObj.getString("processstage"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_124", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                                entryObj.getString("oprno"), k+1));
                    }
                    // 活动
                    if (isNull(subEntryObj.getDynamicObject("actactivity"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“活动编码”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_125", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                                entryObj.getString("oprno"), k+1));
                    } else {
                        //基本数量
                        if(queryWorkCenter.containsKey(subEntryObj.getDynamicObject("actactivity").getPkValue()) && queryWorkCenter.get(subEntryObj.getDynamicObject("actactivity").getPkValue())) {
                            // BigDecimal.ZERO.compareTo(actqty) >= 0 holds when actqty is zero or
                            // negative, so for an activity mapped to true an actqty of 0 or -1
                            // adds the error and 0.5 passes. An activity missing from the map, or
                            // mapped to false, is not tested.
                            if(BigDecimal.ZERO.compareTo(subEntryObj.getBigDecimal("actqty"))>=0){
                                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“基本数量”须大于0（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_126", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                                        entryObj.getString("oprno"), k+1));
                            }
                        }
                    }
                    // 计量单位
                    if (isNull(subEntryObj.getDynamicObject("actunit"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“计量单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_127", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                                entryObj.getString("oprno"), k+1));
                    }
                    // 标准公式
                    if (isNull(subEntryObj.getDynamicObject("actstandardformula"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_128", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                                entryObj.getString("oprno"), k+1));
                    }
                    // 标准公式
                    if (isNull(subEntryObj.getDynamicObject("actstandardformula1"))) {
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序活动分录第%3$s行“标准公式”不能为空（工序序列：%1$s；工序号：%2$s）。", "SFCManuftechValidator_128", "mmc-sfc-opplugin", new Object[0]), entryObj.getString("oprparent"),
                                entryObj.getString("oprno"), k+1));
                    }
                    // 计划开工时间
                    if (subEntryObj.getDate("actplanbegintime") != null && subEntryObj.getDate("actplanfinishtime") != null
                            && subEntryObj.getDate("actplanbegintime").after(subEntryObj.getDate("actplanfinishtime"))) {
                        // This message puts the row number first, with %1$d, ahead of the sequence
                        // and operation number; an activity starting after it finishes is
                        // reported, and equal times pass.
                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("工序计划活动分录第%1$d行“计划开始时间”须早于等于“计划结束时间”（工序序列：%2$s；工序号：%3$s）。", "SFCManuftechValidator_129", "mmc-sfc-opplugin", new Object[0]),
                                k+1, entryObj.getString("oprparent"), entryObj.getString("oprno")));
                    }
                }
            }
        }
    }

    /**
     * A String that is empty or only whitespace counts as missing, any other value only when null.
     * So "  " counts as missing while a BigDecimal zero does not, which is why callers test zero
     * separately.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String) {
            return obj == null || obj.toString().trim().length() == 0;
        } else {
            return obj == null;
        }
    }

    /**
     * Collects the material ids of bills whose base unit differs from a head unit on their cached
     * route and hands them to MaterialMuConvHelper in one call. Bills lacking a route or an order
     * entry, or whose route is not in the cache, are skipped; a call with an empty set still
     * happens.
     */
    private void setMaterialMuConvCacheLst(ExtendedDataEntity[] dataEntities, Map<Long, Map<String, Object>> orderByEntryMap, Map<Object, DynamicObject> processRouteMap) {
        Set<Long> materialIDs = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orderBill = dataEntity.getDataEntity();
            DynamicObject processRoute = orderBill.getDynamicObject("processroute");
            DynamicObject mftEntrySeq = orderBill.getDynamicObject("mftentryseq");
            if(processRoute == null || mftEntrySeq == null) {
                continue;
            }
            processRoute = processRouteMap.get(processRoute.getPkValue());
            if(processRoute != null){
                Map<String, Object> orderRow = orderByEntryMap.get(mftEntrySeq.getLong("id"));
                Object materialObj = orderRow.get("treeentryentity.materielmasterid");
                // A missing material id on the order row falls back to 0L, and that 0 is added
                // like any other id when the units differ.
                Long materialID = 0L;
                if (materialObj != null) {
                    materialID = (Long) materialObj;
                }
                Boolean isDiffUnitFlag = this.getDiffUnitFlag(orderBill, processRoute);
                if (isDiffUnitFlag) {
                    materialIDs.add(materialID);
                }
            }
        }
        MaterialMuConvHelper.setMaterialCacheLst(materialIDs);

    }

    /**
     * Returns true as soon as one process entry has a head unit whose id differs from the bill's
     * base unit id, provided that base unit id is positive. Example: base unit 10 with head units
     * 10 and 12 gives true at the second entry; base unit 0 always gives false.
     */
    private Boolean getDiffUnitFlag(DynamicObject orderBill, DynamicObject processRoute){
        DynamicObject baseUnit = orderBill.getDynamicObject("baseunit");
        Long baseUnitId = DynamicObjDataUtil.getDynamicObjectPK(baseUnit);
        DynamicObjectCollection processEntry = processRoute.getDynamicObjectCollection("processentry");
        Boolean isDiffUnit = Boolean.FALSE;
        for (DynamicObject process : processEntry) {
            DynamicObject headUnit = process.getDynamicObject("headunit");
            Long headUnitId = DynamicObjDataUtil.getDynamicObjectPK(headUnit);
            if(!baseUnitId.equals(headUnitId) && baseUnitId > 0){
                isDiffUnit = Boolean.TRUE;
                break;
            }
        }
        return isDiffUnit;
    }
}

/*
 * Sets up batch import of these bills in override mode, matched only by primary key. Before
 * saving, beforeSave rejects bills that are not in status A or that have isinitbill false. It
 * drops every header value except id and billstatus, and it trims rows of oprentryentity and
 * proentryentity to the keys listed by getModifyFieldKey, so only those values can change through
 * import.
 */
package kd.mmc.sfc.opplugin.manuftech;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 生产工艺路线批量导入（覆盖导入）
 */
public class SFCManufechBatchImportPlugin extends BatchImportPlugin {

    private static Log log = LogFactory.getLog(SFCManufechBatchImportPlugin.class);

    public String getDefaultImportType() {
        return ImportStartData.ImportStartTypeEnum.OVERRIDE.getType();
    }

    @Override
    public List<String> getDefaultLockUIs() {
        List<String> defaultLockUIs = super.getDefaultLockUIs();
        defaultLockUIs.add("flexpanelap6");
        return defaultLockUIs;
    }

    /**
     * Offers the primary key as the only override match field. getDefaultKeyFields returns the
     * same key, so the offered choice and the default agree.
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        items.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("内码", "SFCManufechBatchImportPlugin_0", "mmc-sfc-opplugin", new Object[0])), entityType.getPrimaryKey().getName()));
        return items;
    }

    public String getDefaultKeyFields() {
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        return entityType.getPrimaryKey().getName();
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        // The label lets a rejected bill skip its remaining columns and move to the next bill,
        // because it has already been removed from the list.
        billLoop:
        while (iterator.hasNext()) {
            ImportBillData bill = iterator.next();
            if (bill.isEmpty()) {
                continue;
            }
            try {
                int startIndex = bill.getStartIndex();
                JSONObject data = bill.getData();
                ImportEntityMapping mapping = bill.getEntityMapping();

                for (Map.Entry<String, ImportEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
                    String fieldKey = col.getKey();
                    ImportEntityMapping.ColInfo colInfo = col.getValue();
                    colInfo.getDisplayName();
                    colInfo.getProperty();
                    Object val = data.get(fieldKey);
                    // A billstatus value other than A, including an empty cell, rejects the bill.
                    // The bill is logged at its first row, removed, counted as failed, and its
                    // rows are added to the total; a bill spanning rows 5 to 7 adds 3.
                    if ("billstatus".equals(fieldKey) && !"A".equals(val)) {
                        logger.log(startIndex, String.format(ResManager.loadKDString("不允许导入非暂存状态的单据，请修改后重新导入。",
                                "SFCManufechBatchImportPlugin_1", "mmc-sfc-opplugin", new Object[0])));
                        iterator.remove();
                        logger.fail();
                        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        // 单据已移除，不再继续处理
                        continue billLoop;
                    }
                    // Only an explicit false rejects the bill. A missing or true value passes.
                    if ("isinitbill".equals(fieldKey) && Boolean.FALSE.equals(val)) {
                        logger.log(startIndex, ResManager.loadKDString("不允许导入“初始化”为“否”的单据。",
                                "SFCManufechBatchImportPlugin_2", "mmc-sfc-opplugin", new Object[0]));
                        iterator.remove();
                        logger.fail();
                        logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                        continue billLoop;
                    }
                    // Header values are removed after the checks above have read them. Only id and
                    // billstatus, which getUnModifyHeaderFieldKey leaves out, reach the save.
                    if (getUnModifyHeaderFieldKey().contains(fieldKey)) {
                        data.remove(fieldKey);
                    }
                }
                for (Map.Entry<String, ImportEntityMapping> col : mapping.getEntries().entrySet()) {
                    String colKey = col.getKey();
                    ImportEntityMapping colInfoMap = col.getValue();
                    for (Map.Entry<String, ImportEntityMapping.ColInfo> colInfoEntry : colInfoMap.getCols().entrySet()) {
                        String fieldKey = colInfoEntry.getKey();
                        // Both entry arrays are trimmed, whichever entry the mapping column
                        // belongs to. Repeating the call for each column leaves the result the
                        // same.
                        removeOtherData(data, "oprentryentity");
                        removeOtherData(data, "proentryentity");
                    }
                }
            } catch (Throwable throwable) {
                log.error(throwable);
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    logger.log(bill.getStartIndex(), throwable);
                } else {
                    logger.log(bill.getStartIndex(), ResManager
                            .loadKDString("数据包校验出现异常，请查看日志分析。",
                                    "SFCManufechBatchImportPlugin_3", "mmc-sfc-opplugin", new Object[0]));
                }
                iterator.remove();
                logger.fail();
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
    }

    /**
     * Removes from each row of the named entry array every key that getModifyFieldKey does not
     * list; a bill without rows of that entry has nothing to remove.
     */
    private void removeOtherData(JSONObject data, String entryKey) {
        List<String> removeKeys = new ArrayList<>(16);
        JSONArray entryRows = (JSONArray) data.get(entryKey);
        if (entryRows == null) {
            return;
        }
        for (Object entryRowObj : entryRows) {
            JSONObject entryRow = (JSONObject) entryRowObj;
            Set<String> keys = entryRow.keySet();
            for (String key : keys) {
                if (!getModifyFieldKey().contains(key)) {
                    removeKeys.add(key);
                }
            }
            for (String removeKey : removeKeys) {
                entryRow.remove(removeKey);
            }
        }
    }

    /**
     * Lists every field of the bill's entity type for removal except id and billstatus, which
     * beforeSave needs for matching and for its status check.
     */
    private List<String> getUnModifyHeaderFieldKey() {
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        Set<String> allHeaderFields = entityType.getFields().keySet();
        List<String> fieldKeys = new ArrayList<>(allHeaderFields);
        fieldKeys.remove("id");
        fieldKeys.remove("billstatus");
        return fieldKeys;
    }

    /**
     * 可以编辑的字段
     */
    private List<String> getModifyFieldKey() {
        List<String> fieldKeys = new ArrayList<>();
        fieldKeys.add("id");
        fieldKeys.add("oprtotalinqty");
        fieldKeys.add("oprtotaloutqty");
        fieldKeys.add("oprtotalqualifiedqty");
        fieldKeys.add("oprtotalreceiveqty");
        fieldKeys.add("oprtotalwasteqty");
        fieldKeys.add("oprtotalmaterialqty");
        fieldKeys.add("oprtotalreworkqty");
        fieldKeys.add("oprrepairedqty");
        return fieldKeys;
    }

    private List<String> getUnModifyStockEntryFieldKey() {
        List<String> fieldKeys = new ArrayList<>(16);
        return fieldKeys;
    }

    private List<String> getUnModifyCommStockEntryFieldKey() {
        List<String> fieldKeys = new ArrayList<>(16);
        return fieldKeys;
    }
}

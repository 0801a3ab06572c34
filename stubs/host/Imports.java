/*
 * Host stand-in: batch import of bills from a JSON file, a list of bills shaped like those of the
 * data file, each taking as many sheet rows (from row 1) as its longest entry; a bill holds only
 * the entries the sheet gives it rows of; the sheet's header columns are
 * declared as fields of the bill's entity type. The import plug-ins that plugins.json names
 * ("imports" -> entity -> "plugins") are called in the platform's order: import type, override
 * match fields and key field, then beforeSave on the parsed bills. In override mode each remaining
 * bill overwrites the stored bill with the same key field value: header values replace, entry rows
 * are matched by id (rows without a match are added); then the bills go through the save
 * operation.
 */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;

public final class Imports {
    private Imports() {
    }

    /** Imports the bills; returns the messages logged and the save's result lines. */
    public static List<String> run(String entity, JSONArray sheet) {
        List<String> report = new ArrayList<>();
        List<BatchImportPlugin> plugins = Settings.instances(Settings.get("imports", entity), "plugins");
        String importType = ImportStartData.ImportStartTypeEnum.NEW.getType();
        String keyField = "billno";
        for (BatchImportPlugin p : plugins) {
            p.initialize(entity);
            importType = p.getDefaultImportType();
            List<String> offered = new ArrayList<>();
            for (ComboItem item : p.getOverrideFieldsConfig()) {
                offered.add(item.getValue());
            }
            keyField = p.getDefaultKeyFields();
            report.add("import type " + importType + ", match by " + keyField + (offered.isEmpty() ? "" : " (offered " + offered + ")"));
        }
        ImportEntityMapping mapping = mapping(entity, sheet);
        MainEntityType.declareFields(entity, mapping.getCols().keySet());
        List<ImportBillData> bills = new ArrayList<>();
        int row = 1;
        for (Object obj : sheet) {
            JSONObject data = (JSONObject) obj;
            int rows = 1;
            for (Object v : data.values()) {
                rows = v instanceof JSONArray ? Math.max(rows, ((JSONArray) v).size()) : rows;
            }
            bills.add(new ImportBillData(data, row, row + rows - 1, mapping));
            row += rows;
        }
        ImportLogger logger = new ImportLogger();
        for (BatchImportPlugin p : plugins) {
            p.runBeforeSave(bills, logger);
        }
        report.addAll(logger.getMessages());
        List<DynamicObject> toSave = new ArrayList<>();
        for (ImportBillData bill : bills) {
            DynamicObject target = find(entity, keyField, bill.getData().get(keyField));
            if (target == null && ImportStartData.ImportStartTypeEnum.OVERRIDE.getType().equals(importType)) {
                report.add("row " + bill.getStartIndex() + ": no " + entity + " with " + keyField + " " + bill.getData().get(keyField));
                continue;
            }
            toSave.add(apply(bill.getData(), target != null ? target : new DynamicObject(EntityMetadataCache.getDataEntityType(entity))));
        }
        if (!toSave.isEmpty()) {
            OperationResult result = Operations.execute("save", entity, toSave.toArray(new DynamicObject[0]), OperateOption.create());
            for (DynamicObject bill : toSave) {
                report.add((result.getSuccessPkIds().contains(bill.getPkValue()) ? "saved " : "not saved ") + bill.getString("billno"));
            }
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                report.add("  " + info.getMessage());
            }
        }
        return report;
    }

    /** The sheet's template: its columns, and every entry of the bill type (those its stored bills hold) or of the sheet. */
    private static ImportEntityMapping mapping(String entity, JSONArray sheet) {
        ImportEntityMapping mapping = new ImportEntityMapping();
        for (DynamicObject bill : Store.readAll(entity)) {
            for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
                if (value.getValue() instanceof DynamicObjectCollection) {
                    mapping.getEntries().putIfAbsent(value.getKey(), new ImportEntityMapping());
                }
            }
        }
        for (Object obj : sheet) {
            for (Map.Entry<String, Object> value : ((JSONObject) obj).entrySet()) {
                if (!(value.getValue() instanceof JSONArray)) {
                    mapping.getCols().putIfAbsent(value.getKey(), new ImportEntityMapping.ColInfo(value.getKey()));
                    continue;
                }
                ImportEntityMapping entry = mapping.getEntries().computeIfAbsent(value.getKey(), k -> new ImportEntityMapping());
                for (Object rowObj : (JSONArray) value.getValue()) {
                    for (String key : ((JSONObject) rowObj).keySet()) {
                        entry.getCols().putIfAbsent(key, new ImportEntityMapping.ColInfo(key));
                    }
                }
            }
        }
        return mapping;
    }

    private static DynamicObject find(String entity, String keyField, Object key) {
        for (DynamicObject bill : Store.readAll(entity)) {
            if (key != null && bill.get(keyField) != null && Store.compare(bill.get(keyField), key) == 0) {
                return bill;
            }
        }
        return null;
    }

    private static DynamicObject apply(JSONObject data, DynamicObject target) {
        for (Map.Entry<String, Object> value : data.entrySet()) {
            if (!(value.getValue() instanceof JSONArray)) {
                target.set(value.getKey(), value.getValue());
                continue;
            }
            DynamicObjectCollection rows = target.getDynamicObjectCollection(value.getKey());
            for (Object rowObj : (JSONArray) value.getValue()) {
                JSONObject rowData = (JSONObject) rowObj;
                DynamicObject row = null;
                for (DynamicObject existing : rows) {
                    if (rowData.get("id") != null && Store.compare(existing.getPkValue(), rowData.get("id")) == 0) {
                        row = existing;
                    }
                }
                if (row == null) {
                    row = rows.addNew();
                }
                for (Map.Entry<String, Object> field : rowData.entrySet()) {
                    row.set(field.getKey(), field.getValue());
                }
            }
        }
        return target;
    }
}

/*
 * Host stand-in: runs a conversion (push, or draw into an existing target bill). plugins.json
 * "conversions" -> source -> target holds the rule: the source entry whose rows are converted
 * ("entry", or "entry.subentry"), the target entry they become ("targetEntry"), the target header
 * fields and their source fields ("head"), the target entry fields and their source fields
 * ("fields", a source field "<entry>.<field>" is read from the source row, "<parent entry>.<field>"
 * from its parent row, "$row" is the row itself, "$bill" the source bill, any other field is read
 * from the source bill), entries copied whole ("copy") and the
 * convert plug-ins ("plugins"). Each source bill makes one target bill with one row per selected
 * source row that the plug-ins' row conditions (and, drawing, their draw filter) let through, its source rows kept
 * as its "ConvertSource"; the targets left in the ExtendedDataEntitySet after afterConvert are
 * the result.
 */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

public final class Conversions {
    private Conversions() {
    }

    /** Converts the selected source rows; drawTarget, when given, is the target bill drawn into. */
    public static ConvertOperationResult convert(PushArgs args, DynamicObject drawTarget, OperateOption option) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        JSONObject rule = Settings.get("conversions", source, target);
        ConvertOperationResult result = new ConvertOperationResult();
        if (rule.isEmpty()) {
            result.setMessage("No conversion rule from " + source + " to " + target + ".");
            return result;
        }
        String entry = rule.getString("entry");
        List<AbstractConvertPlugIn> plugins = Settings.instances(rule, "plugins");
        AfterBuildDrawFilterEventArgs drawFilter = new AfterBuildDrawFilterEventArgs(drawTarget);
        BeforeBuildRowConditionEventArgs rowCondition = new BeforeBuildRowConditionEventArgs(args.getSelectedRows());
        // Each plug-in receives all of these events before the next plug-in gets any. The platform
        // instead raises each event to every plug-in before moving on to the next event.
        for (AbstractConvertPlugIn p : plugins) {
            p.initialize(source, target, drawTarget == null ? ConvertOpType.Push : ConvertOpType.BeforeDraw, option);
            p.initVariable(new InitVariableEventArgs());
            if (drawTarget != null) {
                p.afterBuildDrawFilter(drawFilter);
            }
            p.beforeBuildRowCondition(rowCondition);
            // These event arguments are created empty and never read back, so what a plug-in sets
            // in them has no effect here. This covers grouping, query parameters and source data,
            // which the platform uses to shape the source query.
            p.beforeBuildGroupMode(new BeforeBuildGroupModeEventArgs());
            p.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs());
            p.beforeGetSourceData(new BeforeGetSourceDataEventArgs());
        }
        Set<Object> billIds = new LinkedHashSet<>();
        Set<Object> entryIds = new LinkedHashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            billIds.add(row.getPrimaryKeyValue());
            if (row.getEntryPrimaryKeyValue() != null) {
                entryIds.add(row.getEntryPrimaryKeyValue());
            }
        }
        List<QFilter> filters = new ArrayList<>(rowCondition.getCustQFilters());
        filters.add(new QFilter("id", "in", billIds));
        if (!entryIds.isEmpty()) {
            filters.add(new QFilter(entry + ".id", "in", entryIds));
        }
        filters.add(drawFilter.getPlugFilter());
        Map<Object, List<Object>> rowsByBill = new LinkedHashMap<>();
        for (Map<String, Object> row : Store.query(source, "id," + entry + ".id", filters.toArray(new QFilter[0]), null)) {
            if (row.get(entry + ".id") != null) {
                rowsByBill.computeIfAbsent(row.get("id"), k -> new ArrayList<>()).add(row.get(entry + ".id"));
            }
        }
        for (Object billId : billIds) {
            boolean converted = rowsByBill.containsKey(billId);
            result.getBillReports().add(new SourceBillReport(converted, converted ? ""
                    : "Bill " + billId + " has no rows that can be converted" + (rowCondition.getCustFilterDesc() == null ? "." : ": " + rowCondition.getCustFilterDesc())));
        }
        for (AbstractConvertPlugIn p : plugins) {
            p.beforeCreateTarget(new BeforeCreateTargetEventArgs());
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (Map.Entry<Object, List<Object>> bill : rowsByBill.entrySet()) {
            DynamicObject src = Store.read(source, bill.getKey());
            DynamicObject tgt = drawTarget != null ? drawTarget : new DynamicObject(EntityMetadataCache.getDataEntityType(target));
            if (drawTarget == null) {
                map(rule.getJSONObject("head"), src, null, tgt, entry);
                for (Object copied : rule.getJSONArray("copy") == null ? new JSONArray() : rule.getJSONArray("copy")) {
                    DynamicObjectCollection rows = tgt.getDynamicObjectCollection(copied.toString());
                    for (DynamicObject row : src.getDynamicObjectCollection(copied.toString())) {
                        DynamicObject copy = (DynamicObject) OrmUtils.clone(row, false, true);
                        copy.setParent(tgt);
                        rows.add(copy);
                    }
                }
            }
            DynamicObjectCollection tgtRows = tgt.getDynamicObjectCollection(rule.getString("targetEntry"));
            List<DynamicObject> sourceRows = new ArrayList<>();
            for (DynamicObject srcRow : rows(src, entry)) {
                if (bill.getValue().contains(srcRow.getPkValue())) {
                    DynamicObject tgtRow = tgtRows.addNew();
                    tgtRow.set("seq", tgtRows.size());
                    map(rule.getJSONObject("fields"), src, srcRow, tgtRow, entry);
                    DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType(source));
                    link.set("id", src.getPkValue());
                    link.set(entry + ".id", srcRow.getPkValue());
                    sourceRows.add(link);
                }
            }
            if (drawTarget == null || set.FindByEntityKey(target).length == 0) {
                ExtendedDataEntity extended = new ExtendedDataEntity(tgt, set.FindByEntityKey(target).length, 0);
                extended.putValue("ConvertSource", sourceRows);
                set.add(target, extended);
            } else {
                @SuppressWarnings("unchecked")
                List<DynamicObject> linked = (List<DynamicObject>) set.FindByEntityKey(target)[0].getValue("ConvertSource");
                linked.addAll(sourceRows);
            }
        }
        if (set.FindByEntityKey(target).length == 0) {
            result.setMessage("No source rows can be converted.");
            return result;
        }
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        fldProperties.put("id", new DynamicProperty("id"));
        fldProperties.put(entry + ".id", new DynamicProperty(entry + ".id"));
        for (AbstractConvertPlugIn p : plugins) {
            // afterCreateTarget is raised only after field mapping, with empty arguments. The
            // platform raises it on the newly created targets before their fields are mapped.
            p.afterCreateTarget(new AfterCreateTargetEventArgs());
            p.afterFieldMapping(new AfterFieldMappingEventArgs(set));
            p.beforeCreateLink(new BeforeCreateLinkEventArgs());
            p.afterCreateLink(new AfterCreateLinkEventArgs(set, fldProperties));
            p.afterConvert(new AfterConvertEventArgs(set));
        }
        for (ExtendedDataEntity extended : set.FindByEntityKey(target)) {
            result.getTargets().add(extended.getDataEntity());
        }
        return result;
    }

    /** The rows of an entry, or of a sub-entry ("entry.subentry") across its entry's rows. */
    private static List<DynamicObject> rows(DynamicObject bill, String entry) {
        List<DynamicObject> rows = new ArrayList<>();
        int dot = entry.indexOf('.');
        if (dot < 0) {
            rows.addAll(bill.getDynamicObjectCollection(entry));
        } else {
            for (DynamicObject parent : bill.getDynamicObjectCollection(entry.substring(0, dot))) {
                rows.addAll(rows(parent, entry.substring(dot + 1)));
            }
        }
        return rows;
    }

    /** A source field "<entry>.<field>" is read from the row, "<parent entry>.<field>" from its parent row. */
    private static void map(JSONObject fields, DynamicObject src, DynamicObject srcRow, DynamicObject tgt, String entry) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            String from = fields.getString(field);
            DynamicObject holder = srcRow;
            String path = entry;
            while (holder != null && !from.startsWith(path + ".")) {
                holder = holder.getParent() instanceof DynamicObject ? (DynamicObject) holder.getParent() : null;
                path = path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : "";
            }
            if ("$bill".equals(from)) {
                tgt.set(field, src);
            } else if ("$row".equals(from)) {
                tgt.set(field, srcRow);
            } else {
                tgt.set(field, holder == null || holder == src ? src.get(from) : holder.get(from.substring(path.length() + 1)));
            }
        }
    }
}

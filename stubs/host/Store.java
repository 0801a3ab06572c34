/*
 * Host stand-in: the in-memory database behind the platform's service helpers. Tables are keyed
 * by entity name, records by id. Records are stored and handed out as copies; basedata
 * references are kept by id and resolved from their own table on every read. Queries walk dotted
 * paths through references and expand entry rows, as the platform's joins do.
 */
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps each table as a map from id to DynamicObject. read, readAll, write and snapshot pass
 * records through copy, so callers never hold the stored objects. A stored reference shrinks to an
 * id-only object, and reads rebuild it from its own table, down to DEPTH levels.
 */
public final class Store {
    private static final int DEPTH = 4;
    private static Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    public static void clear() {
        tables = new LinkedHashMap<>();
    }

    /** Loads {"entity": [records...]}; {"@": "entity", "id": n} is a reference to a record. */
    public static void load(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : root.keySet()) {
            for (Object rec : root.getJSONArray(entity)) {
                write(fromJson(entity, (JSONObject) rec, null));
            }
        }
    }

    private static DynamicObject fromJson(String type, JSONObject json, Object parent) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(json.containsKey("@") ? json.getString("@") : type));
        obj.setParent(parent);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if ("@".equals(e.getKey())) {
                continue;
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson(e.getKey(), (JSONObject) row, obj));
                }
                continue;
            } else if (v instanceof JSONObject) {
                v = fromJson(e.getKey(), (JSONObject) v, null);
            } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
                v = parseDate((String) v);
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public static synchronized long newId() {
        return ++nextId;
    }

    /** An entity's records. */
    private static Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The entities the store holds records of. */
    public static Set<String> entities() {
        return new LinkedHashSet<>(tables.keySet());
    }

    public static DynamicObject read(String entity, Object pk) {
        DynamicObject rec = table(entity).get(key(pk));
        return rec == null ? null : copy(rec, DEPTH, null, false);
    }

    public static List<DynamicObject> readAll(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject rec : table(entity).values()) {
            list.add(copy(rec, DEPTH, null, false));
        }
        return list;
    }

    /** Stores a copy of the record, giving it and its entry rows new ids where they have none. */
    public static void write(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj, DEPTH, null, true));
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        // Raising nextId to each written id keeps newId ahead of loaded ids: after loading id
        // 100500, newId returns 100501.
        nextId = Math.max(nextId, obj.getLong("id"));
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    public static void delete(String entity, Object pk) {
        table(entity).remove(key(pk));
    }

    private static Object key(Object pk) {
        // Numeric keys become long, so an Integer 5 and a Long 5 find the same record.
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    private static DynamicObject copy(DynamicObject src, int depth, Object parent, boolean forStore) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        dst.setParent(parent);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), dst);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth, dst, forStore));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<Object, DynamicObject> refTable = tables.get(ref.getDataEntityType().getName());
                DynamicObject stored = refTable == null ? null : refTable.get(key(ref.getPkValue()));
                // On write, and at the last depth level on read, a stored reference shrinks to an
                // id-only object. Otherwise it becomes a fresh copy of the referenced record, so
                // reads see that record's current values.
                if (stored != null && (forStore || depth <= 0)) {
                    v = new DynamicObject(ref.getDataEntityType());
                    ((DynamicObject) v).set("id", ref.getPkValue());
                } else {
                    v = copy(stored != null ? stored : ref, depth - 1, null, forStore);
                }
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            dst.getValues().put(e.getKey(), v);
        }
        return dst;
    }

    public static Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> t : tables.entrySet()) {
            Map<Object, DynamicObject> recs = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> r : t.getValue().entrySet()) {
                recs.put(r.getKey(), copy(r.getValue(), DEPTH, null, true));
            }
            copy.put(t.getKey(), recs);
        }
        return copy;
    }

    public static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** Each record as JSON text, by table and id: the launcher compares two of these. */
    public static Map<String, Map<Object, String>> dump() {
        Map<String, Map<Object, String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> t : tables.entrySet()) {
            Map<Object, String> recs = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> r : t.getValue().entrySet()) {
                recs.put(r.getKey(), JSON.toJSONString(plain(r.getValue())));
            }
            out.put(t.getKey(), recs);
        }
        return out;
    }

    /** A record as maps and lists; references become {"@": entity, "id": n}. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(plain(row));
            }
            return rows;
        } else if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                Object f = e.getValue();
                if (f instanceof DynamicObject && tables.containsKey(((DynamicObject) f).getDataEntityType().getName())) {
                    Map<String, Object> ref = new LinkedHashMap<>();
                    ref.put("@", ((DynamicObject) f).getDataEntityType().getName());
                    ref.put("id", ((DynamicObject) f).getPkValue());
                    f = ref;
                }
                map.put(e.getKey(), plain(f));
            }
            return map;
        } else if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    /**
     * Runs a query: selectFields is "path [as] alias, ..."; each result row maps the alias (or the
     * path) to the value. A path through an entry gives one row per entry row.
     */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBys) {
        List<String[]> cols = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String col : selectFields.split(",")) {
            // The column is split on its first whitespace, with an optional as: "amount as total"
            // and "amount total" both give path amount and alias total.
            String[] parts = col.trim().split("(?i)\\s+(?:as\\s+)?", 2);
            cols.add(new String[] {parts[0], parts.length > 1 ? parts[1] : parts[0]});
            paths.add(parts[0]);
        }
        List<String[]> orders = new ArrayList<>();
        for (String ord : orderBys == null ? new String[0] : orderBys.split(",")) {
            if (!ord.trim().isEmpty()) {
                orders.add(ord.trim().split("\\s+"));
                paths.add(orders.get(orders.size() - 1)[0]);
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        Map<Map<String, Object>, List<Object>> keys = new IdentityHashMap<>();
        for (DynamicObject rec : readAll(entity)) {
            for (Map<String, DynamicObject> ctx : expand(rec, paths)) {
                boolean ok = true;
                if (filters != null) {
                    for (QFilter f : filters) {
                        ok &= f == null || f.matches(path -> resolve(ctx, path));
                    }
                }
                if (ok) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String[] col : cols) {
                        row.put(col[1], resolve(ctx, col[0]));
                    }
                    List<Object> key = new ArrayList<>();
                    for (String[] ord : orders) {
                        key.add(row.containsKey(ord[0]) ? row.get(ord[0]) : resolve(ctx, ord[0]));
                    }
                    keys.put(row, key);
                    result.add(row);
                }
            }
        }
        Comparator<Map<String, Object>> cmp = (a, b) -> 0;
        for (int i = 0; i < orders.size(); i++) {
            int k = i;
            Comparator<Map<String, Object>> one = (a, b) -> compare(keys.get(a).get(k), keys.get(b).get(k));
            cmp = cmp.thenComparing(orders.get(i).length > 1 && "desc".equalsIgnoreCase(orders.get(i)[1]) ? one.reversed() : one);
        }
        Collections.sort(result, cmp);
        return result;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject rec, List<String> paths) {
        // Sorting entry paths by length, then as text, expands an outer entry before any entry
        // nested in it.
        TreeSet<String> entries = new TreeSet<>(Comparator.comparing(String::length).thenComparing(s -> s));
        for (String path : paths) {
            String[] segs = path.split("\\.");
            Object obj = rec;
            String prefix = "";
            for (int i = 0; i < segs.length - 1 && obj instanceof DynamicObject; i++) {
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                obj = ((DynamicObject) obj).getValues().get(segs[i]);
                if (obj instanceof DynamicObjectCollection) {
                    entries.add(prefix);
                    List<DynamicObject> rows = (DynamicObjectCollection) obj;
                    obj = rows.isEmpty() ? null : rows.get(0);
                }
            }
        }
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        Map<String, DynamicObject> first = new LinkedHashMap<>();
        first.put("", rec);
        ctxs.add(first);
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                Object rows = walk(ctx, entry);
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    // A record whose entry is missing or empty still yields one row, with that
                    // entry null, as a left join would.
                    ctx.put(entry, null);
                    next.add(ctx);
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(entry, row);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static Object walk(Map<String, DynamicObject> ctx, String path) {
        String base = "";
        for (String k : ctx.keySet()) {
            if (!k.isEmpty() && path.startsWith(k + ".") && k.length() > base.length()) {
                base = k;
            }
        }
        Object obj = ctx.get(base);
        for (String seg : (base.isEmpty() ? path : path.substring(base.length() + 1)).split("\\.")) {
            if (!(obj instanceof DynamicObject)) {
                return null;
            }
            obj = ((DynamicObject) obj).get(seg);
        }
        return obj;
    }

    private static Object resolve(Map<String, DynamicObject> ctx, String path) {
        Object v = walk(ctx, path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Compares two field values: numbers by value, dates by time, the rest as text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Null sorts before any value, and two nulls compare equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return v instanceof Number || v instanceof String ? new BigDecimal(v.toString()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

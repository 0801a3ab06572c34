/*
 * Stand-in for the host platform's DB: runs plain "update <table> set <col>=<value>, ... where
 * <conditions>" and "delete from <table> where <conditions>" statements on the in-memory store.
 * Conditions are joined with "and"; each is "<col> = <value>" or "<col> in (<values>)"; a value
 * is ? or a literal. plugins.json ("tables") names the entity, and for an entry table the entry,
 * behind each table. Columns are "f" plus the field name; in an entry table fentryid is the row's
 * id and fid its bill's id.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import host.Settings;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class DB {
    private static final Pattern STATEMENT = Pattern.compile("(?is)\\s*(?:update\\s+(\\w+)\\s+set\\s+(.*?)|delete\\s+from\\s+(\\w+))\\s+where\\s+(.*?)\\s*");
    private static final Pattern CONDITION = Pattern.compile("(?is)\\s*(\\w+)\\s*(?:=\\s*(\\S+?)|in\\s*\\((.*)\\))\\s*");

    /**
     * The route is ignored here, and executeBatch below ignores it too, while the platform's DB
     * sends each statement to that route's database.
     */
    public static boolean execute(DBRoute route, SqlBuilder sql) {
        run(sql.getSql(), sql.getParams());
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = run(sql, params.get(i));
        }
        return counts;
    }

    private static int run(String sql, Object[] params) {
        Matcher m = STATEMENT.matcher(sql);
        JSONObject table = Settings.get("tables", m.matches() ? m.group(m.group(1) != null ? 1 : 3).toLowerCase() : "");
        String entity = table.getString("entity");
        // A table that plugins.json does not list throws UnsupportedOperationException in this
        // stub, while the platform's DB passes the statement on to the database.
        if (entity == null) {
            throw new UnsupportedOperationException(sql);
        }
        String entry = table.getString("entry");
        Iterator<Object> values = Arrays.asList(params).iterator();
        List<Object[]> sets = m.group(2) == null ? new ArrayList<>() : parse(m.group(2).split(","), values);
        List<Object[]> conditions = parse(m.group(4).split("(?i)\\s+and\\s+"), values);
        int count = 0;
        for (DynamicObject bill : Store.readAll(entity)) {
            boolean changed = false;
            Iterator<DynamicObject> rows = entry == null ? Arrays.asList(bill).iterator() : bill.getDynamicObjectCollection(entry).iterator();
            while (rows.hasNext()) {
                DynamicObject row = rows.next();
                if (!matches(row, bill, entry, conditions)) {
                    continue;
                }
                count++;
                changed = true;
                if (m.group(2) == null && entry == null) {
                    Store.delete(entity, bill.getPkValue());
                    changed = false;
                } else if (m.group(2) == null) {
                    rows.remove();
                }
                for (Object[] set : sets) {
                    Object old = row.get(field((String) set[0], entry));
                    Object value = ((List<?>) set[1]).get(0);
                    if (old instanceof DynamicObject) {
                        DynamicObject ref = new DynamicObject(((DynamicObject) old).getDataEntityType());
                        ref.set("id", value);
                        value = ref;
                    }
                    row.set(field((String) set[0], entry), value);
                }
            }
            if (changed) {
                Store.write(bill);
            }
        }
        return count;
    }

    /** Each "<col> = <value>" or "<col> in (<values>)" as {column, values}. */
    private static List<Object[]> parse(String[] parts, Iterator<Object> params) {
        List<Object[]> list = new ArrayList<>();
        for (String part : parts) {
            Matcher m = CONDITION.matcher(part);
            // Only "=" or "in (...)" conditions joined by "and" are understood here; any other SQL
            // throws, unlike the platform's DB, which leaves the statement to the database.
            if (!m.matches()) {
                throw new UnsupportedOperationException(part);
            }
            List<Object> values = new ArrayList<>();
            for (String token : (m.group(2) != null ? m.group(2) : m.group(3)).split(",")) {
                token = token.trim();
                values.add("?".equals(token) ? params.next()
                        : token.startsWith("'") ? token.substring(1, token.length() - 1) : new BigDecimal(token));
            }
            list.add(new Object[] {m.group(1).toLowerCase(), values});
        }
        return list;
    }

    private static boolean matches(DynamicObject row, DynamicObject bill, String entry, List<Object[]> conditions) {
        for (Object[] cond : conditions) {
            Object v = entry != null && "fid".equals(cond[0]) ? bill.getPkValue() : row.get(field((String) cond[0], entry));
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            boolean found = false;
            for (Object value : (List<?>) cond[1]) {
                found |= v != null && Store.compare(v, value) == 0;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static String field(String column, String entry) {
        return entry != null && "fentryid".equals(column) || "fid".equals(column) ? "id" : column.substring(1);
    }
}

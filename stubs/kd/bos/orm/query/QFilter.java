/*
 * Stand-in for the host platform's QFilter: a condition on a dotted field path, joined with
 * and/or to further conditions. The in-memory store (host.Store) tests it against each row.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import host.Store;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    /** Host side: the field paths that this filter and its joined filters read. */
    public void collectProperties(List<String> paths) {
        paths.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(paths);
        }
    }

    /**
     * Host side: tests a row, given the value of each field path; and/or apply left to right. A
     * property that is a number is that number, as in SQL.
     */
    public boolean matches(Function<String, Object> field) {
        boolean ok = test(property.matches("\\d+") ? Long.valueOf(property) : field.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(field);
            ok = "and".equals(nest[0]) ? ok && next : ok || next;
        }
        return ok;
    }

    private boolean test(Object v) {
        switch (cp) {
            case "=":
                return v != null && Store.compare(v, value) == 0;
            case "!=":
                return v == null || Store.compare(v, value) != 0;
            case ">":
                return v != null && Store.compare(v, value) > 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            default:
                throw new UnsupportedOperationException(cp);
        }
    }

    private boolean in(Object v) {
        Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : null;
        if (items == null && value != null && value.getClass().isArray()) {
            items = new Object[Array.getLength(value)];
            for (int i = 0; i < items.length; i++) {
                items[i] = Array.get(value, i);
            }
        }
        if (items == null) {
            items = new Object[] {value};
        }
        for (Object item : items) {
            if (v != null && Store.compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}

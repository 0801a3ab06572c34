/*
 * Stand-in for the host platform's DynamicObject: a map-backed bill, entry row or basedata
 * record. Entries are DynamicObjectCollection values, basedata references are nested
 * DynamicObject values; the in-memory store (host.Store) loads, copies and saves them.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The record's type; the stand-in's types know no fields, so its properties are those it holds. */
    public DynamicObjectType getDynamicObjectType() {
        return new DynamicObjectType(type.getName(), values.keySet());
    }

    /** The stand-in's types know no fields, so any property may be held. */
    public boolean containsProperty(String name) {
        return true;
    }

    /** Host side: the property names and values, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Two records of one type with the same id are the same record, as references to basedata are. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject) || !hasId() || !((DynamicObject) other).hasId()) {
            return false;
        }
        DynamicObject that = (DynamicObject) other;
        return type.getName().equals(that.type.getName()) && getLong("id") == that.getLong("id");
    }

    @Override
    public int hashCode() {
        return hasId() ? Objects.hash(type.getName(), getLong("id")) : System.identityHashCode(this);
    }

    private boolean hasId() {
        return values.get("id") instanceof Number && ((Number) values.get("id")).longValue() != 0L;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (!values.containsKey(key) && dot > 0) {
            Object ref = values.get(key.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
        }
        if (!values.containsKey(key) && key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        return values.get(key);
    }

    /** Setting "x_id" sets x to a reference to the record with that id. */
    public void set(String key, Object value) {
        if (value instanceof Integer || value instanceof Short) {
            value = ((Number) value).longValue();
        }
        if (key.endsWith("_id") && key.length() > 3 && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = new DynamicObject(new DynamicObjectType(key.substring(0, key.length() - 3)));
            ref.set("id", value);
            values.put(key.substring(0, key.length() - 3), ref);
            return;
        }
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), this);
            values.put(key, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

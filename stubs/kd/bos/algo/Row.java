/*
 * Stand-in for the host platform's Row: one row of a DataSet, by field alias.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    boolean has(String alias) {
        return values.containsKey(alias);
    }

    public Object get(String alias) {
        return values.get(alias);
    }

    public String getString(String alias) {
        Object v = values.get(alias);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String alias) {
        Object v = values.get(alias);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Integer getInteger(String alias) {
        Object v = values.get(alias);
        return v == null ? null : ((Number) v).intValue();
    }

    public Boolean getBoolean(String alias) {
        Object v = values.get(alias);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
    }

    public Long getLong(String alias) {
        Object v = values.get(alias);
        return v == null ? null : ((Number) v).longValue();
    }
}

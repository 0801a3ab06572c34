/*
 * Stand-in for the host platform's SqlBuilder: SQL text built piece by piece, with its
 * parameters; appendIn adds "in (?, ...)" with one parameter per value.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder appendIn(String sqlPart, Collection<?> values) {
        sql.append(sqlPart).append(" in (");
        int i = 0;
        for (Object value : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        sql.append(')');
        return this;
    }

    /** Host side: the text and the parameters, for DB. */
    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}

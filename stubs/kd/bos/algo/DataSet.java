/*
 * Stand-in for the host platform's DataSet: the rows of a query, read once and closed. copy gives
 * an unread copy of the rows not yet read; select, where and join make new data sets from them.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return rows.get(position++);
    }

    public DataSet copy() {
        return new DataSet(rows.subList(position, rows.size()));
    }

    /** The rows with only the named fields. */
    public DataSet select(String[] fields) {
        List<Row> selected = new ArrayList<>();
        for (Row row : copy()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields) {
                values.put(field, row.get(field));
            }
            selected.add(new Row(values));
        }
        return new DataSet(selected);
    }

    /** The rows where "field=value" holds. */
    public DataSet where(String expression) {
        String[] parts = expression.split("=", 2);
        List<Row> kept = new ArrayList<>();
        for (Row row : copy()) {
            if (parts[1].trim().equals(String.valueOf(row.get(parts[0].trim())))) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(copy(), right.copy());
    }

    @Override
    public void close() {
    }
}

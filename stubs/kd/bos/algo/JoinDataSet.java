/*
 * Stand-in for the host platform's JoinDataSet: an inner join of two data sets on pairs of equal
 * fields, keeping the selected fields (taken from the left row where it has them).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public DataSet finish() {
        List<Row> rightRows = new ArrayList<>();
        right.forEach(rightRows::add);
        List<Row> joined = new ArrayList<>();
        for (Row l : left) {
            for (Row r : rightRows) {
                boolean match = true;
                for (String[] pair : on) {
                    match &= l.get(pair[0]) != null && Store.compare(l.get(pair[0]), r.get(pair[1])) == 0;
                }
                if (match) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String field : fields) {
                        values.put(field, l.has(field) ? l.get(field) : r.get(field));
                    }
                    joined.add(new Row(values));
                }
            }
        }
        return new DataSet(joined);
    }
}

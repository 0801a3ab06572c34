/*
 * Stand-in for the host platform's ImportEntityMapping: the columns of an import sheet for a bill
 * or one of its entries, and its entries' own mappings.
 */
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public Map<String, ImportEntityMapping> getEntries() {
        return entries;
    }

    /** One column: the field it fills. */
    public static class ColInfo {
        private final String property;

        public ColInfo(String property) {
            this.property = property;
        }

        public String getDisplayName() {
            return property;
        }

        public String getProperty() {
            return property;
        }
    }
}

/*
 * Stand-in for the host platform's ImportStartData: the kinds of import.
 */
package kd.bos.form.plugin;

public class ImportStartData {
    public enum ImportStartTypeEnum {
        NEW("new"), OVERRIDE("override");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}

/*
 * Replacement for the sibling application's OperateEnum: the display names of operations, as the
 * messages that name them show them.
 */
package kd.bd.mpdm.common.enums;

public enum OperateEnum {
    SAVE("save", "保存"), SUBMIT("submit", "提交"), AUDIT("audit", "审核"), UNAUDIT("unaudit", "反审核");

    private final String key;
    private final String value;

    OperateEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /** The display name of the operation key; the key itself for any other operation. */
    public static String getValue(String key) {
        for (OperateEnum operate : values()) {
            if (operate.key.equals(key)) {
                return operate.value;
            }
        }
        return key;
    }
}

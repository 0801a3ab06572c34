/*
 * Replacement for the sibling application's CommonUtils: null checks.
 */
package kd.bd.mpdm.common.utils;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** Whether the array is missing or empty. */
    public static boolean isNull(Object[] values) {
        return values == null || values.length == 0;
    }
}

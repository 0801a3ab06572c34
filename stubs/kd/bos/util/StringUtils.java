/*
 * Stand-in for the host platform's StringUtils (kd.bos.util).
 */
package kd.bos.util;

public class StringUtils {
    /** Whether the text is one or more digits. */
    public static boolean isNumberString(String s) {
        return s != null && s.matches("\\d+");
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}

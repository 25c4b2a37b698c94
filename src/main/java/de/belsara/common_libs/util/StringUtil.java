/*
 * Null-safe string checks: null and whitespace-only strings such as "  " count as blank;
 * toNonNullString maps null to "".
 */
package de.belsara.common_libs.util;

public class StringUtil {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Null becomes the empty string. */
    public static String toNonNullString(String s) {
        return s == null ? "" : s;
    }
}

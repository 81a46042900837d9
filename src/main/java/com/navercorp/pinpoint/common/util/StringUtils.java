/*
 * String checks that accept null: each method returns true for null instead of throwing.
 */
package com.navercorp.pinpoint.common.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isEmptyOrNull(String string) {
        // Also true for the literal text "null" in any case, e.g. "NULL".
        return isEmpty(string) || "null".equalsIgnoreCase(string);
    }

    public static boolean isBlank(String string) {
        // A whitespace-only string such as "  " counts as blank but not as empty.
        return string == null || string.trim().isEmpty();
    }
}

/*
 * Null check that returns its argument, so it can guard a value inline in an assignment.
 */
package com.navercorp.pinpoint.common.util;

public final class Assert {

    private Assert() {
    }

    public static <T> T requireNonNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }
}

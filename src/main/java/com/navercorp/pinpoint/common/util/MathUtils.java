package com.navercorp.pinpoint.common.util;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Non-negative value of an int, also for Integer.MIN_VALUE (the sign bit is dropped).
     */
    public static int fastAbs(final int value) {
        return value & Integer.MAX_VALUE;
    }
}

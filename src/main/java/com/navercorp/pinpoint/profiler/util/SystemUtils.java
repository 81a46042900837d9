package com.navercorp.pinpoint.profiler.util;

import java.lang.management.ManagementFactory;

public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * The id of this process: the part of the runtime name before '@'.
     */
    public static String getPid() {
        return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }
}

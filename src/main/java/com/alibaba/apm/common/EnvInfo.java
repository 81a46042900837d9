package com.alibaba.apm.common;

/**
 * The application the profiling modules work for.
 */
public final class EnvInfo {

    private static volatile String appId;

    private EnvInfo() {
    }

    public static void setAppId(String id) {
        appId = id;
    }
}

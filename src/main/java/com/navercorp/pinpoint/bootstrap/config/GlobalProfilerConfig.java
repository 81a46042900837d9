package com.navercorp.pinpoint.bootstrap.config;

/**
 * The settings the config server keeps for all applications of the user, and whether the agent
 * listens to them yet.
 */
public class GlobalProfilerConfig {

    private static volatile String config;

    private static volatile boolean diamondConnected = false;

    /**
     * Keeps the pushed content; null clears it.
     */
    public static void reload(String configInfo) {
        config = configInfo;
    }

    public static boolean isDiamondConnected() {
        return diamondConnected;
    }

    public static void setDiamondConnected(boolean connected) {
        diamondConnected = connected;
    }
}

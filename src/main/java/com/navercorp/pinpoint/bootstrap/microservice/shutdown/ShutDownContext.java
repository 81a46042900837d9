/*
 * Static volatile state shared across threads: whether shutdown has begun, and the last pushed
 * ShutDownConfig.
 */
package com.navercorp.pinpoint.bootstrap.microservice.shutdown;

/**
 * Whether the application has begun to shut down.
 */
public class ShutDownContext {

    private static volatile boolean shutDown = false;

    public static boolean isShutDown() {
        return shutDown;
    }

    public static void setShutDown(boolean down) {
        shutDown = down;
    }

    private static volatile ShutDownConfig shutDownConfig;

    /**
     * Replaces the config whole; null is stored as given.
     */
    public static void updateConfig(ShutDownConfig config) {
        shutDownConfig = config;
    }
}

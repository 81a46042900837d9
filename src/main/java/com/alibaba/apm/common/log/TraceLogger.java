package com.alibaba.apm.common.log;

/**
 * The log of the profiling modules: lines go to the simple logger set by the agent, and nowhere
 * before one is set.
 */
public final class TraceLogger {

    private static volatile SimpleLogger simpleLogger;

    private TraceLogger() {
    }

    public static void setSimpleLogger(SimpleLogger logger) {
        simpleLogger = logger;
    }

    public static void warn(String message) {
        warn(message, null);
    }

    public static void warn(String message, Throwable throwable) {
        SimpleLogger logger = simpleLogger;
        if (logger != null) {
            logger.warn(message, throwable);
        }
    }
}

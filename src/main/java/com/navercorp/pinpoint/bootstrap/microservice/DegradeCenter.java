/*
 * Keeps the context given to setDegradeContext but changes the three switches only when invoke
 * runs, so a new context has no effect until then. Code checks the switches through the three
 * query methods, all false at start.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

/**
 * Holds the latest degrade context; invoke() applies it to the switches the services read.
 */
public class DegradeCenter {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(DegradeCenter.class);

    private static volatile DegradeContext degradeContext;

    private static volatile boolean degradeTimeout = false;
    private static volatile boolean degradeServiceQuery = false;
    private static volatile boolean degradeMetricsReport = false;

    public static void setDegradeContext(DegradeContext context) {
        degradeContext = context;
    }

    /**
     * A null context degrades nothing.
     */
    public static void invoke() {
        // The volatile field is read once so all three switches come from the same context even if
        // another thread sets a new one meanwhile.
        DegradeContext context = degradeContext;
        degradeTimeout = context != null && context.isTimeout();
        degradeServiceQuery = context != null && context.isServiceQuery();
        degradeMetricsReport = context != null && context.isMetricsReport();
        // Logged at each call, even when no switch changed.
        LOGGER.warn("[Degrade] applied: timeout {}, serviceQuery {}, metricsReport {}", degradeTimeout, degradeServiceQuery, degradeMetricsReport);
    }

    public static boolean degradeTimeout() {
        return degradeTimeout;
    }

    public static boolean degradeServiceQuery() {
        return degradeServiceQuery;
    }

    public static boolean degradeMetricsReport() {
        return degradeMetricsReport;
    }
}

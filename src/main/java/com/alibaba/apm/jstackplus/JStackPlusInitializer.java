package com.alibaba.apm.jstackplus;

import com.alibaba.apm.common.log.TraceLogger;

/**
 * Stand-in for the start of the thread profiler (JStack Plus): the profiling engine is not part of
 * the agent, so it only logs; its data reaches the agent through the store server.
 */
public class JStackPlusInitializer {

    private static final JStackPlusInitializer INSTANCE = new JStackPlusInitializer();

    public static JStackPlusInitializer getInstance() {
        return INSTANCE;
    }

    public void initARMS() {
        TraceLogger.warn("JStack Plus initialized for ARMS.");
    }

    public void shutdown() {
        TraceLogger.warn("JStack Plus shut down.");
    }
}

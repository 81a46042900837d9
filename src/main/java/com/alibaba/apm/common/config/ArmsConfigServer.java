package com.alibaba.apm.common.config;

import com.alibaba.apm.common.log.TraceLogger;

import java.util.Properties;

/**
 * Stand-in for the profiling engine's settings intake: the engine is not part of the agent, so the
 * settings handed over are only logged.
 */
public class ArmsConfigServer {

    private static final ArmsConfigServer INSTANCE = new ArmsConfigServer();

    public static ArmsConfigServer getInstance() {
        return INSTANCE;
    }

    public void processConfig(Properties properties, boolean force) {
        TraceLogger.warn("profiling config received: " + (properties == null ? 0 : properties.size()) + " settings, force=" + force);
    }
}

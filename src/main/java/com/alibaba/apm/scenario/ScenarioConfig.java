package com.alibaba.apm.scenario;

import com.alibaba.apm.common.log.TraceLogger;

/**
 * Stand-in for the settings of the scenario engine: the engine is not part of the agent, so init
 * only logs; its data reaches the agent through the store and stat servers.
 */
public final class ScenarioConfig {

    /**
     * Upper bound of the random pause (ms) before the engine's work; 0 turns it off.
     */
    public static volatile int RANDOM_SLEEP = 1000;

    private ScenarioConfig() {
    }

    public static void init(Env env) {
        TraceLogger.warn("Scenario config init for " + env + ", random sleep " + RANDOM_SLEEP + " ms.");
    }
}

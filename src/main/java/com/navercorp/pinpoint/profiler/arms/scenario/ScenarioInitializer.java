/*
 * Prepares the scenario library for the ARMS environment, setting random sleep to zero before
 * ScenarioConfig.init runs, so the value is already in place during init.
 */
package com.navercorp.pinpoint.profiler.arms.scenario;

import com.alibaba.apm.scenario.Env;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class ScenarioInitializer {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(ScenarioInitializer.class);

    public static void init() {
        LOGGER.warn("Scenario init ");

        // 禁用随机抖动
        ScenarioConfig.RANDOM_SLEEP = 0;
        ScenarioConfig.init(Env.ARMS);
    }
}

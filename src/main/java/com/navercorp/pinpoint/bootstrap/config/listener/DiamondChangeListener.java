package com.navercorp.pinpoint.bootstrap.config.listener;

import java.util.Map;
import java.util.Properties;

/**
 * Told of the agent settings each time remote settings change them.
 */
public interface DiamondChangeListener {

    void action(Properties properties, Map<String, Object> context);
}

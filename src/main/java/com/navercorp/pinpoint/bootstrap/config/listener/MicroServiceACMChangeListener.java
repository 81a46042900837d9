package com.navercorp.pinpoint.bootstrap.config.listener;

import java.util.Map;
import java.util.Properties;

/**
 * Told of the microservice settings each time the config server pushes them.
 */
public interface MicroServiceACMChangeListener {

    void action(Properties properties, Map<String, Object> context);
}

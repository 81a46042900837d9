package com.navercorp.pinpoint.bootstrap.config.listener;

import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the listeners of a few named settings: for each of them whose value the refreshed settings
 * change, logs the change and calls apply. An absent or empty value keeps the current one.
 */
public abstract class SettingChangeListener implements DiamondChangeListener {

    private static final PLogger logger = PLoggerFactory.getLogger(SettingChangeListener.class);

    private final String[] names;

    private final Map<String, String> values = new ConcurrentHashMap<String, String>();

    protected SettingChangeListener(String... names) {
        this.names = names;
    }

    @Override
    public void action(Properties properties, Map<String, Object> context) {
        for (String name : names) {
            String value = properties.getProperty(name);
            if (StringUtils.isEmpty(value) || value.equals(values.get(name))) {
                continue;
            }
            logger.warn("[Diamond] {} changed from {} to {}", name, values.put(name, value), value);
            apply(name, value.trim());
        }
    }

    /**
     * Applies a changed setting to the agent; by default the agent reads it from its settings.
     */
    protected void apply(String name, String value) {
    }
}

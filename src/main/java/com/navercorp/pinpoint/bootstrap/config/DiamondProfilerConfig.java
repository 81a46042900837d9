package com.navercorp.pinpoint.bootstrap.config;

import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;
import com.navercorp.pinpoint.bootstrap.config.listener.PVGrayDiamondChangeListener;
import com.navercorp.pinpoint.bootstrap.config.listener.RemoteOnlyConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's settings as the config server keeps them up to date: the settings file first, then
 * each set of settings the server pushes, told to the registered listeners.
 */
public class DiamondProfilerConfig extends DefaultProfilerConfig {

    private static final PLogger logger = PLoggerFactory.getLogger(DiamondProfilerConfig.class);

    private final Map<String, Object> context = new ConcurrentHashMap<String, Object>();

    private final List<PVGrayDiamondChangeListener> pvGrayListeners = new CopyOnWriteArrayList<PVGrayDiamondChangeListener>();

    public DiamondProfilerConfig(Properties properties) {
        super(properties);
    }

    /**
     * The config server's group of this agent's settings.
     */
    public String getRegionId() {
        return readString("profiler.acm.region.id", ArmsApmConstants.regionId);
    }

    /**
     * The config server's namespace of the microservice rules.
     */
    public String getMicroserviceAcmNamespace() {
        return readString("profiler.micro.service.acm.namespace", "");
    }

    /**
     * Puts the pushed settings over the current ones (a null value removes the setting), then tells
     * the listeners: each DiamondChangeListener in the order added (a RemoteOnlyConfig one gets only
     * the pushed settings), then the config-change listeners. Returns the agent settings.
     */
    public synchronized Properties refreshDynamicConfig(Map<String, String> newConfig) {
        Properties properties = getProperties();
        Properties remote = new Properties();
        for (Map.Entry<String, String> entry : newConfig.entrySet()) {
            if (entry.getValue() == null) {
                properties.remove(entry.getKey());
            } else {
                remote.setProperty(entry.getKey(), entry.getValue());
            }
        }
        properties.putAll(remote);
        logger.warn("[Diamond] settings refreshed from the config server: {}", remote.stringPropertyNames());
        for (DiamondChangeListener listener : listeners) {
            listener.action(listener instanceof RemoteOnlyConfig ? remote : properties, context);
        }
        CHANGES_HADNLER.notifyChange(this);
        return properties;
    }

    public void addPVGrayListener(PVGrayDiamondChangeListener listener) {
        pvGrayListeners.add(listener);
    }

    /**
     * Tells the gray listeners the pushed gray switches, even when empty.
     */
    public void refreshPVDynamicConfig(String config) {
        for (PVGrayDiamondChangeListener listener : pvGrayListeners) {
            listener.action(config);
        }
    }
}

package com.navercorp.pinpoint.bootstrap.config;

import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;

import java.util.Map;
import java.util.Properties;

/**
 * The agent's settings, read from the settings file of the agent directory.
 */
public interface ProfilerConfig extends IConfig {

    Properties getProperties();

    String readString(String propertyName, String defaultValue);

    int readInt(String propertyName, int defaultValue);

    long readLong(String propertyName, long defaultValue);

    boolean readBoolean(String propertyName, boolean defaultValue);

    void addListener(DiamondChangeListener listener);

    ConfigChangesHandler CHANGES_HADNLER = new ConfigChangesHandler();
    boolean isCustomTagEnable();

    String getAlibabaCloudMetaServerAddress();
    boolean isRaspEnable();

    /**
     * Gray switches of the custom tracing points, as the config server last pushed them.
     */
    Map<String, String> getGrayConfigOpt();
}

package com.navercorp.pinpoint.bootstrap.config;

/**
 * Read access to the agent's settings; what config-change listeners are handed.
 */
public interface IConfig {

    String readString(String propertyName, String defaultValue);

    int readInt(String propertyName, int defaultValue);

    long readLong(String propertyName, long defaultValue);

    boolean readBoolean(String propertyName, boolean defaultValue);
}

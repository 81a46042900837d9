/*
 * Contract for a config listener: start and stop, reloading properties from a config string,
 * reloading gray-tracing properties, and registering a global listener per user id.
 */
package com.navercorp.pinpoint.profiler.arms.config;

import com.navercorp.pinpoint.bootstrap.config.DiamondProfilerConfig;

import java.util.Properties;

public interface ConfigListener {

    void start();

    void stop();

    Properties reload(DiamondProfilerConfig diamondConfig, String configInfo);

    void reloadPvTracingGrayProperties(DiamondProfilerConfig diamondConfig, String configInfo);

    void addGlobalConfigListener(String userId);
}

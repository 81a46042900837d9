package com.navercorp.pinpoint.bootstrap.config;

import java.io.IOException;

/**
 * Makes the agent's settings from the settings file, ready to be kept up to date by the config
 * server, and tells whether the agent runs in a VPC (profiler.vpc), where the config server is
 * found through profiler.acm.endpoint.
 */
public class ConfigFactory {

    public static volatile boolean isVPC = false;

    public static DiamondProfilerConfig load(String configFilePath) throws IOException {
        DiamondProfilerConfig config = new DiamondProfilerConfig(DefaultProfilerConfig.load(configFilePath).getProperties());
        isVPC = config.readBoolean("profiler.vpc", false);
        return config;
    }
}

package com.navercorp.pinpoint.bootstrap.config;

/**
 * Where the agent reads a config of its group from the config server; set by the config listener.
 */
public class DiamondConfigGetter {

    public interface Getter {
        String getConfig(String dataId, long timeoutMS) throws Exception;
    }

    private static volatile Getter getter;

    public static void setGetter(Getter newGetter) {
        getter = newGetter;
    }
}

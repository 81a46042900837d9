package com.navercorp.pinpoint.bootstrap.config.listener;

/**
 * Follows the switches of the open-tracing formats; the agent reads them from its settings.
 */
public class OpenTracingListener extends SettingChangeListener {

    public OpenTracingListener() {
        super("profiler.zipkin.enable", "profiler.jaeger.enable");
    }
}

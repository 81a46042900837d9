package com.navercorp.pinpoint.bootstrap.config.listener;

/**
 * Told of the gray switches of the custom tracing points each time the config server pushes them.
 */
public interface PVGrayDiamondChangeListener {

    void action(String config);
}

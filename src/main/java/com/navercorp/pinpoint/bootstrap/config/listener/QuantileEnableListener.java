package com.navercorp.pinpoint.bootstrap.config.listener;

/**
 * Follows the switch of the quantile metrics; the agent reads it from its settings.
 */
public class QuantileEnableListener extends SettingChangeListener {

    public QuantileEnableListener() {
        super("profiler.quantile.enable");
    }
}

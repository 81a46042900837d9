package com.navercorp.pinpoint.bootstrap.config.listener;

/**
 * Follows the switch of raw SQL in traces; the agent reads it from its settings.
 */
public class RawSqlListener extends SettingChangeListener {

    public RawSqlListener() {
        super("profiler.jdbc.tracesqlraw");
    }
}

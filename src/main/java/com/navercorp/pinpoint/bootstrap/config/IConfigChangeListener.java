package com.navercorp.pinpoint.bootstrap.config;

/**
 * Told each time the agent's settings change; registered through ProfilerConfig.CHANGES_HADNLER.
 */
public interface IConfigChangeListener {

    void onConfigChange(IConfig config);
}

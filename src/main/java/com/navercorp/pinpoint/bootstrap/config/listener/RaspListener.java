package com.navercorp.pinpoint.bootstrap.config.listener;

/**
 * Follows the RASP switch; the RASP monitor reads it from the settings on each record.
 */
public class RaspListener extends SettingChangeListener {

    public RaspListener() {
        super("profiler.rasp.enable");
    }
}

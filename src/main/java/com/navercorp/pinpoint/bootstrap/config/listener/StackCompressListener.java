package com.navercorp.pinpoint.bootstrap.config.listener;

/**
 * Follows the switch of call-stack compression; the agent reads it from its settings.
 */
public class StackCompressListener extends SettingChangeListener {

    public StackCompressListener() {
        super("profiler.compress.enable");
    }
}

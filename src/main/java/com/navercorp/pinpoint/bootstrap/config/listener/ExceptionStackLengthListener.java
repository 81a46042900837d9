package com.navercorp.pinpoint.bootstrap.config.listener;

import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;

/**
 * Sets the number of frames the exception recorder keeps of an exception's stack
 * (profiler.exception.stacktrace); a value that is no number keeps the current one.
 */
public class ExceptionStackLengthListener extends SettingChangeListener {

    public ExceptionStackLengthListener() {
        super("profiler.exception.stacktrace");
    }

    @Override
    protected void apply(String name, String value) {
        try {
            DefaultProfilerConfig.stackTraceNum = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // keeps the current number
        }
    }
}

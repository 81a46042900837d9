package com.navercorp.pinpoint.bootstrap.config.listener;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Sets the level of the agent's log (its root logger) to profiler.agent.logger.level; an unknown
 * level keeps the current one.
 */
public class ArmsLoggerListener extends SettingChangeListener {

    public ArmsLoggerListener() {
        super("profiler.agent.logger.level");
    }

    @Override
    protected void apply(String name, String value) {
        Logger root = LogManager.getRootLogger();
        root.setLevel(Level.toLevel(value, root.getLevel()));
    }
}

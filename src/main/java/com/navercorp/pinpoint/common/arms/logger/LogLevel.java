package com.navercorp.pinpoint.common.arms.logger;

/**
 * Levels of the agent's log lines, most severe first.
 */
public enum LogLevel {
    ERROR, WARN, INFO, DEBUG
}

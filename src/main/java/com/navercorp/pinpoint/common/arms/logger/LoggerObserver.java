package com.navercorp.pinpoint.common.arms.logger;

/**
 * Receives the agent's log lines, and custom log data of a given type.
 */
public interface LoggerObserver {

    void observe(BaseContext content, LogLevel level);

    void observeCustomLog(String log, String logType);
}

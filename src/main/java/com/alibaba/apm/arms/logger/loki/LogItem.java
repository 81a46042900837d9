package com.alibaba.apm.arms.logger.loki;

/**
 * One buffered log line and its log type ("plog" for the agent's own lines).
 */
public class LogItem {

    private final String log;
    private final String logType;

    public LogItem(String log, String logType) {
        this.log = log;
        this.logType = logType;
    }

    public String getLog() {
        return log;
    }

    public String getLogType() {
        return logType;
    }
}

package com.taobao.middleware.logger.support;

/**
 * Stand-in for the middleware logger's internal log (outside code): in quiet mode it says nothing of
 * itself. Nothing here writes such lines, so the mode is only kept.
 */
public class LogLog {

    private static volatile boolean quietMode;

    public static void setQuietMode(boolean quietMode) {
        LogLog.quietMode = quietMode;
    }
}

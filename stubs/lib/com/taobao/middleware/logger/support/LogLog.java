package com.taobao.middleware.logger.support;

/**
 * Stand-in for the middleware logger's internal log (outside code): in quiet mode it says nothing of
 * itself. Nothing here writes such lines, so the switch does nothing.
 */
public class LogLog {

    public static void setQuietMode(boolean quietMode) {
    }
}

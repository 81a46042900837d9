package com.navercorp.pinpoint.bootstrap.logging;

/**
 * The agent's logger. Messages take "{}" placeholders; a Throwable as the last argument is logged with its stack.
 */
public interface PLogger {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    void debug(String format, Object... arguments);

    void info(String format, Object... arguments);

    void warn(String format, Object... arguments);

    void error(String format, Object... arguments);
}

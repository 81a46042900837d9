/*
 * Sends agent log messages to a log4j 1.2 logger and hands the same message to ArmsLogger. Each
 * level method goes through log, which returns before any formatting when log4j has that level
 * off, so neither output sees the message. log substitutes arguments into "{}" placeholders in
 * order and passes a trailing Throwable on as the throwable. FQCN is passed on both outputs so
 * that log4j reports the caller's location rather than this class.
 */
package com.navercorp.pinpoint.bootstrap.logging;

import com.navercorp.pinpoint.common.arms.logger.ArmsLogger;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The one logger implementation behind the three PLogger names, on log4j 1.2.
 */
public class Log4jPLogger implements com.navercorp.pinpoint.common.log.PLogger, com.navercorp.pinpoint.common.arms.logging.PLogger {

    private static final String FQCN = Log4jPLogger.class.getName();

    private final Logger logger;

    public Log4jPLogger(String name) {
        // log4j returns its shared logger for a name, so instances with the same name share level
        // and appenders.
        this.logger = Logger.getLogger(name);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        // log4j 1.2 loggers have no isWarnEnabled or isErrorEnabled, so the level is checked
        // directly.
        return logger.isEnabledFor(Level.WARN);
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isEnabledFor(Level.ERROR);
    }

    @Override
    public void debug(String format, Object... arguments) {
        log(Level.DEBUG, format, arguments);
    }

    @Override
    public void info(String format, Object... arguments) {
        log(Level.INFO, format, arguments);
    }

    @Override
    public void warn(String format, Object... arguments) {
        log(Level.WARN, format, arguments);
    }

    @Override
    public void error(String format, Object... arguments) {
        log(Level.ERROR, format, arguments);
    }

    private void log(Level level, String format, Object[] arguments) {
        if (!logger.isEnabledFor(level)) {
            return;
        }
        Throwable throwable = null;
        int count = arguments == null ? 0 : arguments.length;
        // The trailing Throwable still counts as an argument: "failed {}" with ("x", ex) gives
        // "failed x" with ex's stack, but "failed {} {}" with ("x", ex) also prints ex as text.
        if (count > 0 && arguments[count - 1] instanceof Throwable) {
            throwable = (Throwable) arguments[count - 1];
        }
        String message = format(format, arguments, count);
        logger.log(FQCN, level, message, throwable);
        ArmsLogger.log(FQCN, level.toString(), message, throwable);
    }

    static String format(String format, Object[] arguments, int count) {
        // With no arguments the format comes back untouched, so a "{}" in it stays literal.
        if (format == null || count == 0) {
            return format;
        }
        StringBuilder builder = new StringBuilder(format.length() + 32);
        int start = 0;
        int index = 0;
        int placeholder;
        // Stops when arguments or placeholders run out: "a {} b {}" with ("1") gives "a 1 b {}",
        // and extra arguments are dropped.
        while (index < count && (placeholder = format.indexOf("{}", start)) >= 0) {
            builder.append(format, start, placeholder).append(arguments[index++]);
            start = placeholder + 2;
        }
        return builder.append(format, start, format.length()).toString();
    }
}

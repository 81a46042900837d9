package com.navercorp.pinpoint.common.arms.logger;

/**
 * Hands each line the agent's logger writes to the registered observers.
 */
public final class ArmsLogger {

    private ArmsLogger() {
    }

    /**
     * The caller is the first stack frame after those of the logger class fqcn. The agent has no trace engine,
     * so a line carries no trace or rpc id. An observer's failure never reaches the logging code.
     */
    public static void log(String fqcn, String level, String msg, Throwable throwable) {
        if (LoggerObserverRegistry.getObservers().isEmpty()) {
            return;
        }
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int index = 0;
        while (index < stack.length && !stack[index].getClassName().equals(fqcn)) {
            index++;
        }
        while (index < stack.length && stack[index].getClassName().equals(fqcn)) {
            index++;
        }
        StackTraceElement caller = index < stack.length ? stack[index] : null;
        Thread thread = Thread.currentThread();
        BaseContext content = new BaseContext(caller == null ? null : caller.getClassName(),
                caller == null ? null : caller.getMethodName(), null, null, thread.getName(), thread.getId(),
                throwable == null ? msg : msg + " " + throwable, level, System.currentTimeMillis());
        LogLevel logLevel = LogLevel.valueOf(level);
        for (LoggerObserver observer : LoggerObserverRegistry.getObservers()) {
            try {
                observer.observe(content, logLevel);
            } catch (Throwable ignore) {
                // a failing observer must not break the agent's logging
            }
        }
    }

    /**
     * Rank of a level name (case ignored): 0 for ERROR up to 3 for DEBUG; an unknown name ranks as DEBUG.
     */
    public static int calLOGLEVEL(String level) {
        for (LogLevel logLevel : LogLevel.values()) {
            if (logLevel.name().equalsIgnoreCase(level)) {
                return logLevel.ordinal();
            }
        }
        return LogLevel.DEBUG.ordinal();
    }
}

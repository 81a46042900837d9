package com.alibaba.apm.common.log;

/**
 * Where the profiling modules write their log lines; the throwable may be null.
 */
public interface SimpleLogger {

    void info(String message, Throwable throwable);

    void warn(String message, Throwable throwable);
}

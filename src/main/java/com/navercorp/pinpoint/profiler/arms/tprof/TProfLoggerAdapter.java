/*
 * Adapts the library's SimpleLogger interface onto one agent PLogger named "TProf-Logger", mapping
 * info and warn one to one.
 */
package com.navercorp.pinpoint.profiler.arms.tprof;

import com.alibaba.apm.common.log.SimpleLogger;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

/**
 * tprof日志输出.
 *
 */
public class TProfLoggerAdapter implements SimpleLogger {

    /**
     * Set once in the constructor; every instance looks up the same logger name.
     */
    private PLogger pLogger = null;

    public TProfLoggerAdapter() {
        pLogger = PLoggerFactory.getLogger("TProf-Logger");
    }

    @Override
    public void info(String s, Throwable throwable) {
        // The throwable overload is used only when a throwable is given, so a null throwable logs
        // just the message.
        if (throwable != null) {
            pLogger.info(s, throwable);
        } else {
            pLogger.info(s);
        }
    }

    @Override
    public void warn(String s, Throwable throwable) {
        if (throwable != null) {
            pLogger.warn(s, throwable);
        } else {
            pLogger.warn(s);
        }
    }
}

/*
 * Returns a new Log4jPLogger on each call, named by the class name or the given string, with
 * nothing cached.
 */
package com.navercorp.pinpoint.common.arms.logging;

import com.navercorp.pinpoint.bootstrap.logging.Log4jPLogger;

public final class PLoggerFactory {

    private PLoggerFactory() {
    }

    public static PLogger getLogger(Class<?> clazz) {
        return new Log4jPLogger(clazz.getName());
    }

    public static PLogger getLogger(String name) {
        return new Log4jPLogger(name);
    }
}

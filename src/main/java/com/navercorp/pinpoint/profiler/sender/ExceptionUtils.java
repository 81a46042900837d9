/*
 * Returns a RuntimeException unchanged and wraps any other throwable as its cause.
 */
package com.navercorp.pinpoint.profiler.sender;

public class ExceptionUtils {

    public static final RuntimeException toRuntimeException(Throwable t) {

        return (t instanceof RuntimeException) ? ((RuntimeException) t) : new RuntimeException(t);

    }
}

package com.navercorp.pinpoint.bootstrap.context;

/**
 * A request being traced on the current thread.
 */
public interface Trace {

    TraceId getTraceId();

    /**
     * Start time of the request, in milliseconds.
     */
    long getStartTime();
}

package com.navercorp.pinpoint.bootstrap.context;

/**
 * Identity of a trace.
 */
public interface TraceId {

    String getTransactionId();

    long getSpanId();
}

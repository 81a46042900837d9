package com.alibaba.middleware.common.context;

/**
 * Stand-in for the tracing client's view of a call made inside a span (outside library that no
 * registry serves).
 */
public interface TracingSpanEventContext {

    TracingSpanContext getParentTracingSpanContext();

    String getEndPoint();

    String getDestinationId();

    boolean isException();

    String getExcepType();

    String getExcepInfo();

    long getStartTime();

    long getAfterTime();
}

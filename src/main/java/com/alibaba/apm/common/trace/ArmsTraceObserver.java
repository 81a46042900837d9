package com.alibaba.apm.common.trace;

import com.alibaba.apm.common.model.SpanContext;

/**
 * Stand-in for the thread profiler's span hooks: the profiling engine is not part of the agent, so
 * both hooks do nothing.
 */
public class ArmsTraceObserver {

    private static final ArmsTraceObserver INSTANCE = new ArmsTraceObserver();

    public static ArmsTraceObserver getInstance() {
        return INSTANCE;
    }

    public void afterServerRecv(SpanContext spanContext) {
    }

    public void afterServerSend(SpanContext spanContext) {
    }
}

package com.navercorp.pinpoint.common.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts what went wrong in the agent itself.
 */
public final class AgentMonitor {

    private static final AtomicLong SEND_FAILED = new AtomicLong();

    private AgentMonitor() {
    }

    /**
     * Counts a request the collector did not take.
     */
    public static void recordSendFailed() {
        SEND_FAILED.incrementAndGet();
    }
}

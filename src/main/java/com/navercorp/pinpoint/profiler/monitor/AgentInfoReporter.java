/*
 * Lifecycle contract with start and stop; DefaultAgentInfoReporter implements it to run periodic
 * reports.
 */
package com.navercorp.pinpoint.profiler.monitor;

public interface AgentInfoReporter {
    void start();

    void stop();
}

/*
 * Two-method lifecycle contract: start and stop, neither taking arguments nor returning a value.
 */
package com.navercorp.pinpoint.profiler.monitor;

public interface AgentMetricsSender {

    void start();

    void stop();
}

/*
 * Start and stop lifecycle contract; DefaultHealthCheck implements it to schedule and end health
 * reporting.
 */
package com.navercorp.pinpoint.profiler.monitor.health;

public interface HealthCheck {

    void start();

    void stop();
}

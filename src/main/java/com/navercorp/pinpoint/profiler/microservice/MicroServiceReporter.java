/*
 * Start and stop pair for background reporters such as MicroServiceEventReporter.
 */
package com.navercorp.pinpoint.profiler.microservice;

public interface MicroServiceReporter {

    public void start();

    public void stop();

}

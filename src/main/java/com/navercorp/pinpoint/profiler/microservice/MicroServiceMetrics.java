/*
 * Declares a start and stop pair for a microservice metrics component.
 */
package com.navercorp.pinpoint.profiler.microservice;

public interface MicroServiceMetrics {

    public void start();

    public void stop();

}

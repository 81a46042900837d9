/*
 * Start and stop hooks for microservice profiling parts such as MetadataReportLifecycle.
 */
package com.navercorp.pinpoint.profiler.microservice;

public interface MicroServiceProfileLifecycle {

    void start();

    void stop();

}

package com.navercorp.pinpoint.profiler.monitor.microservices.health;

/**
 * the micro service health check interface
 */
public interface MicroservicesHealthCheck {

    /**
     * the micro service health check interface , the function is used to expose health information.
     */
    void start();

    /**
     * the micro service health check interface stop method
     */
    void stop();
}

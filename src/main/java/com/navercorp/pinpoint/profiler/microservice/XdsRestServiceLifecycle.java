/*
 * Polls endpoints for the REST xDS service when envoy xDS is enabled. start schedules
 * getEndpointFromXdsServer on one named thread, first after three seconds and then every three
 * seconds. It also publishes the service through XdsServiceHelper, and stop shuts the scheduler
 * down.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.xds.XdsService;
import com.navercorp.pinpoint.bootstrap.microservice.xds.XdsServiceHelper;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @description xds-client
 */
public class XdsRestServiceLifecycle implements XdsServiceLifecycle {
    private final static PLogger LOGGER = PLoggerFactory.getLogger(XdsRestServiceLifecycle.class);

    /**
     * With a single thread, refreshes never overlap. Under scheduleAtFixedRate, a run that takes
     * longer than three seconds delays the next one instead of running alongside it.
     */
    private final ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1, new PinpointThreadFactory("XDS-CLIENT-FETCH-ENDPOINT", true));

    private XdsService xdsService;

    @Inject
    public XdsRestServiceLifecycle(XdsService xdsService) {
        this.xdsService = xdsService;
    }

    @Override
    public void start() {
        if (!MicroServiceConfig.isEnvoyXdsEnable()) {
            LOGGER.warn("Xds server is unable");
            return ;
        }

        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                xdsService.getEndpointFromXdsServer();
            }
        }, 3, 3, TimeUnit.SECONDS);

        // The service is published at once, before the first scheduled fetch. With the REST
        // client, lookups made before then fall back to its own synchronous fetch in getEndpoints.
        XdsServiceHelper.setXdsService(xdsService);
    }

    @Override
    public void stop() {
        if (!MicroServiceConfig.isEnvoyXdsEnable()) {
            return;
        }

        // shutdown lets a fetch already running finish but cancels all later periodic runs.
        executorService.shutdown();
    }

}

/*
 * Tests the xDS endpoint lookup against a local pilot server, whose address pilot() puts in a
 * system property. @Before turns xDS on through a system property and builds an injector, and
 * @After clears both properties and the output path. The first test starts the lifecycle and reads
 * endpoints through XdsServiceHelper. The second calls the refresh method directly and inspects
 * the XDS_ENDPOINTS cache after each answer from the pilot.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.google.inject.Injector;
import com.navercorp.pinpoint.bootstrap.microservice.xds.Endpoint;
import com.navercorp.pinpoint.bootstrap.microservice.xds.XdsService;
import com.navercorp.pinpoint.bootstrap.microservice.xds.XdsServiceHelper;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.pilot.PilotStandIn;
import com.navercorp.pinpoint.profiler.context.module.ModuleTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class XdsRestServiceTest {

    private static final String ENABLE = "profiler.micro.service.envoy.xds.enable";
    private static final String SERVER = "profiler.micro.service.envoy.xds.server";

    private Injector injector;

    @Before
    public void enable() {
        System.setProperty(ENABLE, "true");
        injector = ModuleTestSupport.injector(new Properties());
    }

    @After
    public void reset() {
        System.clearProperty(ENABLE);
        System.clearProperty(SERVER);
        PinpointArgumentAnalyzer.setOutputPath(null);
    }

    @Test
    public void endpointsListedByThePilotReachTheStartedService() throws Exception {
        // The service key is expected to be the part of the name before its first dot, so
        // "reviews.default.svc.cluster.local" is looked up as "reviews".
        try (PilotStandIn pilot = pilot("reviews.default.svc.cluster.local=127.0.0.1:9080,127.0.0.2:9081")) {
            XdsServiceLifecycle lifecycle = injector.getInstance(XdsServiceLifecycle.class);
            lifecycle.start();
            try {
                List<Endpoint> endpoints = XdsServiceHelper.getXdsService().getEndpoints("reviews");
                assertEquals(2, endpoints.size());
                assertEquals("reviews", endpoints.get(1).getServiceName());
                assertEquals("127.0.0.2", endpoints.get(1).getHost());
                assertEquals(9081, endpoints.get(1).getPort());
            } finally {
                // The lifecycle is stopped even if an assertion fails, before the pilot closes.
                lifecycle.stop();
            }
        }
    }

    @Test
    public void refreshDropsGoneServicesAndKeepsTheCacheOnABadKeyOrWhenThePilotFails() throws Exception {
        XdsRestClientServiceImpl service = (XdsRestClientServiceImpl) injector.getInstance(XdsService.class);
        // ratings.default and ratings.other share the key "ratings", so their 2 and 1 endpoints
        // merge into 3.
        try (PilotStandIn both = pilot("reviews.default=127.0.0.1:1", "ratings.default=127.0.0.1:2,127.0.0.1:3",
                "ratings.other=127.0.0.1:4")) {
            service.getEndpointFromXdsServer();
        }
        assertEquals(Arrays.asList("ratings", "reviews"), sortedKeys(service));
        assertEquals(3, service.XDS_ENDPOINTS.get("ratings").size());

        // A refresh listing only ratings drops reviews from the cache, and the lookup of a service
        // that is gone gives an empty list, not null.
        try (PilotStandIn one = pilot("ratings.default=127.0.0.1:5")) {
            service.getEndpointFromXdsServer();
            assertEquals(Arrays.asList("ratings"), sortedKeys(service));
            assertEquals(0, service.getEndpoints("reviews").size());
        }

        // A name without a dot is expected to make the whole refresh be ignored, leaving the cache
        // as it was.
        try (PilotStandIn noDot = pilot("details=127.0.0.1:6")) {
            service.getEndpointFromXdsServer();
        }
        assertEquals(Arrays.asList("ratings"), sortedKeys(service));

        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(SERVER, "127.0.0.1:" + closed.getLocalPort());
        }
        service.getEndpointFromXdsServer();
        assertEquals(1, service.getEndpoints("ratings").size());

        // A pilot that lists no services empties the cache.
        try (PilotStandIn none = pilot()) {
            service.getEndpointFromXdsServer();
        }
        assertEquals(0, service.XDS_ENDPOINTS.size());

        // The enable flag is read at call time, so switching it off makes getEndpoints return null
        // even though the cache is filled.
        System.setProperty(ENABLE, "false");
        assertNull(service.getEndpoints("ratings"));
    }

    private static List<String> sortedKeys(XdsRestClientServiceImpl service) {
        List<String> keys = new ArrayList<String>(service.XDS_ENDPOINTS.keySet());
        Collections.sort(keys);
        return keys;
    }

    /**
     * Binds a free port, points the server property at it, and leaves closing to the caller's
     * try-with-resources.
     */
    private static PilotStandIn pilot(String... services) throws Exception {
        PilotStandIn pilot = new PilotStandIn(0, Arrays.asList(services));
        System.setProperty(SERVER, "127.0.0.1:" + pilot.getPort());
        return pilot;
    }
}

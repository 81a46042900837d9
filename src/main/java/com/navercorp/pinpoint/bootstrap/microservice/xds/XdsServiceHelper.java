package com.navercorp.pinpoint.bootstrap.microservice.xds;

/**
 * Holds the XdsService started by the agent.
 */
public class XdsServiceHelper {

    private static volatile XdsService xdsService;

    public static void setXdsService(XdsService service) {
        xdsService = service;
    }

    public static XdsService getXdsService() {
        return xdsService;
    }
}

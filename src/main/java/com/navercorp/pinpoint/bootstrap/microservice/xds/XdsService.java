package com.navercorp.pinpoint.bootstrap.microservice.xds;

import java.util.List;

/**
 * Endpoint lookup through the service mesh.
 */
public interface XdsService {

    List<Endpoint> getEndpoints(String serviceId);

    void getEndpointFromXdsServer();
}

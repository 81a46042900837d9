package com.navercorp.pinpoint.bootstrap.microservice.registry;

import com.navercorp.pinpoint.bootstrap.microservice.xds.Endpoint;

import java.util.List;

/**
 * Told of the full instance list of a subscribed service each time it changes.
 */
public interface NotifyListener {

    void notify(List<Endpoint> endpoints);
}

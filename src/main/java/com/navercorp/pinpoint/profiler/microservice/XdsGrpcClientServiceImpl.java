/*
 * Answers endpoint queries from the shared xDS client, copying each client endpoint's host,
 * service name, port and weight into the agent's Endpoint type. Fetching is left to the client, so
 * getEndpointFromXdsServer does nothing here. XdsGrpcServiceLifecycle starts that client and
 * publishes this service through XdsServiceHelper.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.alibaba.edas.istio.xds.XdsClient;
import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.microservice.xds.Endpoint;
import com.navercorp.pinpoint.bootstrap.microservice.xds.XdsService;

import java.util.ArrayList;
import java.util.List;

/**
 * @description xds-client 获取PE实例endpoint信息
 */
public class XdsGrpcClientServiceImpl implements XdsService {

    @Inject
    public XdsGrpcClientServiceImpl() {
    }

    @Override
    public List<Endpoint> getEndpoints(String serviceId) {
        List<com.alibaba.edas.istio.xds.Endpoint> endpoints = XdsClient.getClient().getEndpoint(serviceId);
        return transform(endpoints);
    }

    @Override
    public void getEndpointFromXdsServer() {
    }

    private List<Endpoint> transform(List<com.alibaba.edas.istio.xds.Endpoint> endpoints) {
        // Both a null and an empty list give null rather than an empty list, so callers must check
        // for null.
        if (endpoints == null || endpoints.isEmpty()) {
            return null;
        }
        List<Endpoint> result = new ArrayList<>(endpoints.size());
        for (com.alibaba.edas.istio.xds.Endpoint ep : endpoints) {
            Endpoint endpoint = new Endpoint();
            endpoint.setHost(ep.getHost());
            endpoint.setServiceName(ep.getServiceName());
            endpoint.setPort(ep.getPort());
            endpoint.setWeight(ep.getWeight());

            result.add(endpoint);
        }
        return result;
    }

}

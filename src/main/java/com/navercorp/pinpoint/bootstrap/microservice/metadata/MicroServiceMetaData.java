package com.navercorp.pinpoint.bootstrap.microservice.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata of one service (its type, e.g. dubbo or springCloud, and its parameters).
 */
public class MicroServiceMetaData {

    private String serviceType;
    private Map<String, Object> parameters = new HashMap<String, Object>();

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}

/*
 * A mutable bean describing one service instance. toString prints every field, with null strings
 * shown as "null" and unset ints as 0.
 */
package com.navercorp.pinpoint.bootstrap.microservice.xds;

/**
 * An instance of a service: host, port and, when known, weight, app id and env tag.
 */
public class Endpoint {

    private String serviceName;
    private String host;
    /**
     * Not validated, so any int is stored as given.
     */
    private int port;
    /**
     * Zero until set, so a zero weight cannot be told apart from a weight that was never given.
     */
    private int weight;
    private String appId;
    private String tag;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Built by string concatenation rather than a serializer, so the field order in the output is
     * fixed.
     */
    @Override
    public String toString() {
        return "Endpoint{serviceName=" + serviceName + ", host=" + host + ", port=" + port + ", weight=" + weight
                + ", appId=" + appId + ", tag=" + tag + '}';
    }
}

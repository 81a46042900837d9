package com.navercorp.pinpoint.bootstrap.microservice.canary;

/**
 * A routing environment of the region, as pushed by the config server.
 */
public class DynamicRouterEnv {

    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}

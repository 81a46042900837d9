package com.navercorp.pinpoint.bootstrap.microservice.canary;

/**
 * A canary rule pushed by the config server, filed under the app id it names.
 */
public class ArgumentRule {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}

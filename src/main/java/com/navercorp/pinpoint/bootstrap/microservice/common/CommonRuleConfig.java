package com.navercorp.pinpoint.bootstrap.microservice.common;

/**
 * The common rules of one app pushed by the config server.
 */
public class CommonRuleConfig {

    private String appId;
    /**
     * The timeout section as pushed (a JSON object or array), or null.
     */
    private Object timeout;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Object getTimeout() {
        return timeout;
    }

    public void setTimeout(Object timeout) {
        this.timeout = timeout;
    }
}

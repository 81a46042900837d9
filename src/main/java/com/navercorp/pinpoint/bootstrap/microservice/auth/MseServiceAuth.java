package com.navercorp.pinpoint.bootstrap.microservice.auth;

/**
 * An authentication rule pushed by the config server; its protocol says which rule set it replaces.
 */
public class MseServiceAuth {

    private String protocol;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}

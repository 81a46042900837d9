package com.navercorp.pinpoint.bootstrap.microservice.dynamic;

/**
 * The dynamic status of this instance, "-1" once its tag changed.
 */
public class DynamicStatus {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

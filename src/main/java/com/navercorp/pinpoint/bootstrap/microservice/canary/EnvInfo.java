/*
 * Mutable holder of one environment tag; the no-argument constructor leaves it null, which
 * EnvUtils.parseEnv never produces.
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

/**
 * The environment this instance belongs to.
 */
public class EnvInfo {

    private String tag;

    public EnvInfo() {
    }

    public EnvInfo(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}

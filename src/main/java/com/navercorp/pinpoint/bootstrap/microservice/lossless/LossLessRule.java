/*
 * A plain bean for the lossless rule. Enable is kept as text, while aligned and related are
 * booleans that default to false.
 */
package com.navercorp.pinpoint.bootstrap.microservice.lossless;

/**
 * The lossless online/offline rule pushed by the config server.
 */
public class LossLessRule {

    /**
     * Kept as text, so it is null until set.
     */
    private String enable;
    private boolean aligned;
    private boolean related;

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public boolean getAligned() {
        return aligned;
    }

    public void setAligned(boolean aligned) {
        this.aligned = aligned;
    }

    public boolean getRelated() {
        return related;
    }

    public void setRelated(boolean related) {
        this.related = related;
    }
}

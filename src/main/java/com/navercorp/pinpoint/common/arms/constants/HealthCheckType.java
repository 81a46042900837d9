package com.navercorp.pinpoint.common.arms.constants;

/**
 * Kinds of health events; the name is the key of an alert and the suffix of its event type.
 */
public enum HealthCheckType {
    AGENT_START,
    OUT_OF_MEMORY;

    public String getName() {
        return name();
    }
}

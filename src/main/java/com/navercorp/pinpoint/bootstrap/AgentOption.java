package com.navercorp.pinpoint.bootstrap;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

import java.util.UUID;

/**
 * What the start hands on to the agent: its settings and the id of this agent run.
 */
public class AgentOption {

    private final ProfilerConfig profilerConfig;
    private final String uuid = UUID.randomUUID().toString();

    public AgentOption(ProfilerConfig profilerConfig) {
        this.profilerConfig = profilerConfig;
    }

    public ProfilerConfig getProfilerConfig() {
        return profilerConfig;
    }

    /**
     * Identifies this agent run.
     */
    public String getUUId() {
        return uuid;
    }
}

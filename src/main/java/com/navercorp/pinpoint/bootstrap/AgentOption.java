package com.navercorp.pinpoint.bootstrap;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

import java.lang.instrument.Instrumentation;
import java.util.UUID;

/**
 * What the start hands on to the agent: its argument, the JVM's instrumentation, its directory and settings.
 */
public class AgentOption {

    private final String agentArgs;
    private final Instrumentation instrumentation;
    private final String agentPath;
    private final ProfilerConfig profilerConfig;
    private final String uuid = UUID.randomUUID().toString();

    public AgentOption(String agentArgs, Instrumentation instrumentation, String agentPath, ProfilerConfig profilerConfig) {
        this.agentArgs = agentArgs;
        this.instrumentation = instrumentation;
        this.agentPath = agentPath;
        this.profilerConfig = profilerConfig;
    }

    public String getAgentArgs() {
        return agentArgs;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public String getAgentPath() {
        return agentPath;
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

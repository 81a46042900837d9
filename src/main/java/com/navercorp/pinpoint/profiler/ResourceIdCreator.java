package com.navercorp.pinpoint.profiler;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

/**
 * Resource id of this agent: the one set as profiler.resourceId, else generated from the app id,
 * the host and the identifying port, the way remote resources get theirs.
 */
public class ResourceIdCreator {

    private final LastMileResourceIdCreator idCreator = new LastMileResourceIdCreator();

    public String generateId(ProfilerConfig profilerConfig, AgentInformation agentInfo) {
        String configured = profilerConfig.readString("profiler.resourceId", "");
        if (!configured.isEmpty()) {
            return configured;
        }
        return idCreator.generateId(agentInfo.getAppId() + "|" + agentInfo.getHostIp() + ":" + agentInfo.getIdentifyingPort(),
                agentInfo.getProjectId());
    }
}

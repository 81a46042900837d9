/*
 * Builds a TAgentInfo from the injected AgentInformation. The identity fields are copied on every
 * call.
 */
package com.navercorp.pinpoint.profiler.util;

import com.google.inject.Inject;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.thrift.dto.TAgentInfo;

/**
 * Builds the TAgentInfo of this agent from its AgentInformation.
 */
public class AgentInfoFactory {

    private final AgentInformation agentInformation;

    @Inject
    public AgentInfoFactory(AgentInformation agentInformation) {
        this.agentInformation = agentInformation;
    }

    /**
     * Returns a new object on each call, so a caller that changes it does not affect other
     * callers. The values are read from AgentInformation at call time.
     */
    public TAgentInfo createAgentInfo() {
        TAgentInfo agentInfo = new TAgentInfo();
        agentInfo.setHostname(agentInformation.getMachineName());
        agentInfo.setIp(agentInformation.getHostIp());
        agentInfo.setAgentId(agentInformation.getAgentId());
        agentInfo.setApplicationName(agentInformation.getApplicationName());
        agentInfo.setPid(agentInformation.getPid());
        agentInfo.setAgentVersion(agentInformation.getAgentVersion());
        agentInfo.setStartTimestamp(agentInformation.getStartTime());
        return agentInfo;
    }
}

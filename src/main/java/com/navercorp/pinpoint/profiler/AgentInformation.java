package com.navercorp.pinpoint.profiler;

/**
 * Identity of the running agent and its application.
 */
public class AgentInformation {

    private final String agentId;
    private final String appId;
    private final String applicationName;
    private final String agentVersion;
    private final String clusterKey;
    private final String namespace;
    private final String podId;
    private final String projectId;
    private final String tierWithIdentifyingPort;
    private volatile String resourceId;

    public AgentInformation(String agentId, String appId, String applicationName, String agentVersion, String clusterKey,
                            String namespace, String podId, String projectId, String tierWithIdentifyingPort, String resourceId) {
        this.agentId = agentId;
        this.appId = appId;
        this.applicationName = applicationName;
        this.agentVersion = agentVersion;
        this.clusterKey = clusterKey;
        this.namespace = namespace;
        this.podId = podId;
        this.projectId = projectId;
        this.tierWithIdentifyingPort = tierWithIdentifyingPort;
        this.resourceId = resourceId;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getAppId() {
        return appId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getClusterKey() {
        return clusterKey;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPodId() {
        return podId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getTierWithIdentifyingPort() {
        return tierWithIdentifyingPort;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    private final long startTime = System.currentTimeMillis();

    public long getStartTime() {
        return startTime;
    }
}

/*
 * Holds the identity an agent reports about itself: ids and names fixed at construction, plus
 * state that arrives later through setters, namely the resource id, the technologies, the
 * identifying port, the open ports and the server metadata. Setters write volatile fields or a
 * concurrent set, so a value set on one thread is seen by readers on others. Host values (start
 * time, host IP, machine name, pid) are not stored; their getters ask the JVM or the network
 * interfaces again on each call. getProps and getPorts return new collections that callers may
 * change freely.
 */
package com.navercorp.pinpoint.profiler;

import com.navercorp.pinpoint.bootstrap.context.ServerMetaData;
import com.navercorp.pinpoint.common.util.NetUtils;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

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
    /**
     * The only field set by the constructor that can change later; volatile, so an id replaced
     * through setResourceId is seen by threads that call getResourceId.
     */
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

    /**
     * State published after construction: techs is swapped as a whole, ports only grows, and
     * identifyingPort reads 0 until it is set.
     */
    private volatile Set<String> techs = Collections.emptySet();
    private volatile int identifyingPort;
    private final Set<Integer> ports = new ConcurrentSkipListSet<Integer>();
    private volatile ServerMetaData serverMetaData;

    /**
     * The tier is the application name.
     */
    public String getTier() {
        return applicationName;
    }

    public void setTechs(Set<String> techs) {
        // Copies into a TreeSet, so later changes to the caller's set are not seen and
        // getServiceType joins in sorted order; null resets to the empty set.
        this.techs = techs == null ? Collections.<String>emptySet() : new TreeSet<String>(techs);
    }

    /**
     * The technologies the server runs, joined with ",".
     */
    public String getServiceType() {
        StringBuilder sb = new StringBuilder();
        for (String tech : techs) {
            // A comma goes only between items: {"tomcat", "mysql"} gives "mysql,tomcat", and an
            // empty set gives "".
            sb.append(sb.length() == 0 ? "" : ",").append(tech);
        }
        return sb.toString();
    }

    public int getIdentifyingPort() {
        return identifyingPort;
    }

    public void setIdentifyingPort(int identifyingPort) {
        this.identifyingPort = identifyingPort;
    }

    public void addPorts(Set<Integer> ports) {
        if (ports != null) {
            // Merges into the sorted set without duplicates; nothing removes ports, so adding
            // {8080, 80} and then {80} leaves [80, 8080].
            this.ports.addAll(ports);
        }
    }

    public List<Integer> getPorts() {
        // A sorted snapshot; later addPorts calls do not change a list already returned.
        return new ArrayList<Integer>(ports);
    }

    public void setServerMetadata(ServerMetaData serverMetaData) {
        this.serverMetaData = serverMetaData;
    }

    /**
     * True once the server metadata has been published.
     */
    public boolean isInitialized() {
        // setServerMetadata(null) makes this false again.
        return serverMetaData != null;
    }

    /**
     * Start time of the JVM, in milliseconds.
     */
    public long getStartTime() {
        return ManagementFactory.getRuntimeMXBean().getStartTime();
    }

    public String getHostIp() {
        // Recomputed on each call by walking the network interfaces, so the result can change as
        // interfaces come up or go down.
        return NetUtils.getLocalV4Ip();
    }

    public String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Falls back to the IP when the host name cannot be resolved, so no exception leaves
            // this method.
            return getHostIp();
        }
    }

    /**
     * The instance is named by the agent id.
     */
    public String getInstanceName() {
        return agentId;
    }

    public String getDisplayName() {
        return agentId;
    }

    /**
     * Null: the agent knows no container id.
     */
    public String getContainerId() {
        return null;
    }

    /**
     * Process id, from the JVM name "pid@host"; 0 when it can't be read.
     */
    public int getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        try {
            // For "12345@host" this parses "12345"; with no '@', indexOf gives -1 and substring
            // throws, and non-digits throw NumberFormatException, both caught and turned into 0.
            return Integer.parseInt(name.substring(0, name.indexOf('@')));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * A new map with the agent version and, once published, the server info.
     */
    public Map<String, String> getProps() {
        Map<String, String> props = new HashMap<String, String>();
        props.put("agent.version", agentVersion);
        if (serverMetaData != null) {
            // server.info is added only after a non-null setServerMetadata; before that the map
            // holds one entry.
            props.put("server.info", serverMetaData.getServerInfo());
        }
        return props;
    }
}

package com.navercorp.pinpoint.bootstrap.context;

import java.util.List;

/**
 * What the holder publishes about the server the agent runs in: its name, the JVM arguments and the
 * services (technologies) it runs.
 */
public class ServerMetaData {

    private final String serverInfo;
    private final List<String> vmArgs;
    private final List<String> serviceInfos;

    public ServerMetaData(String serverInfo, List<String> vmArgs, List<String> serviceInfos) {
        this.serverInfo = serverInfo;
        this.vmArgs = vmArgs;
        this.serviceInfos = serviceInfos;
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public List<String> getVmArgs() {
        return vmArgs;
    }

    public List<String> getServiceInfos() {
        return serviceInfos;
    }
}

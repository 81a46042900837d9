package com.navercorp.pinpoint.bootstrap.context;

import java.util.Set;

/**
 * Collects the server metadata and publishes it to its listeners.
 */
public interface ServerMetaDataHolder {

    void setServerName(String serverName);

    void addServiceInfo(String serviceName);

    void addListener(ServerMetaDataListener listener);

    /**
     * Publishes the server name, JVM arguments and services collected so far.
     */
    void notifyListeners();

    /**
     * Publishes the technologies and ports of a web server; identifyingPort is the port that tells
     * this instance apart.
     */
    void publishAdditionalMetadata(Set<String> techs, int identifyingPort, Set<Integer> ports);

    /**
     * Publishes the technologies and ports of an application that is no web server.
     */
    void publishAdditionalMetadata4Standalone(Set<String> techs, int identifyingPort, Set<Integer> ports);

    interface ServerMetaDataListener {

        void publishServerMetaData(ServerMetaData serverMetaData);

        void publishAdditionalMetadata(Set<String> techs, int identifyingPort, Set<Integer> ports);

        void publishAdditionalMetadata4Standalone(Set<String> techs, int identifyingPort, Set<Integer> ports);
    }
}

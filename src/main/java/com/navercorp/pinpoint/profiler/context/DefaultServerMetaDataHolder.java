/*
 * Collects the server name, JVM arguments and service names of this process and passes them on to
 * registered listeners. notifyListeners freezes the collected values into one ServerMetaData and
 * hands that same object to each listener in registration order; the two publishAdditionalMetadata
 * methods pass their arguments straight through. A call reaches only the listeners registered at
 * that moment.
 */
package com.navercorp.pinpoint.profiler.context;

import com.navercorp.pinpoint.bootstrap.context.ServerMetaData;
import com.navercorp.pinpoint.bootstrap.context.ServerMetaDataHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultServerMetaDataHolder implements ServerMetaDataHolder {

    /**
     * Copy-on-write: a listener added while a notification runs is not seen by that pass and does
     * not break the loop.
     */
    private final List<ServerMetaDataListener> listeners = new CopyOnWriteArrayList<ServerMetaDataListener>();

    private final List<String> vmArgs;

    /**
     * A plain field: a name set on one thread is sure to be seen by notifyListeners on another
     * thread only if some other ordering links the two.
     */
    protected String serverName;

    protected final List<String> serviceInfos = new CopyOnWriteArrayList<String>();

    public DefaultServerMetaDataHolder(List<String> vmArgs) {
        this.vmArgs = vmArgs;
    }

    @Override
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public void addServiceInfo(String serviceName) {
        serviceInfos.add(serviceName);
    }

    @Override
    public void addListener(ServerMetaDataListener listener) {
        listeners.add(listener);
    }

    @Override
    public void notifyListeners() {
        // Copies the service names at this moment; names added later reach listeners only through
        // the next notifyListeners call, while vmArgs is passed as given.
        ServerMetaData serverMetaData = new ServerMetaData(serverName, vmArgs, new ArrayList<String>(serviceInfos));
        for (ServerMetaDataListener listener : listeners) {
            // Nothing is caught: an exception from one listener stops the loop, and the listeners
            // after it are not notified.
            listener.publishServerMetaData(serverMetaData);
        }
    }

    @Override
    public void publishAdditionalMetadata(Set<String> techs, int identifyingPort, Set<Integer> ports) {
        for (ServerMetaDataListener listener : listeners) {
            listener.publishAdditionalMetadata(techs, identifyingPort, ports);
        }
    }

    @Override
    public void publishAdditionalMetadata4Standalone(Set<String> techs, int identifyingPort, Set<Integer> ports) {
        for (ServerMetaDataListener listener : listeners) {
            listener.publishAdditionalMetadata4Standalone(techs, identifyingPort, ports);
        }
    }
}

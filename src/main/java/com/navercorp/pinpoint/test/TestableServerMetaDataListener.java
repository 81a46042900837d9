package com.navercorp.pinpoint.test;

import com.navercorp.pinpoint.bootstrap.context.ServerMetaData;
import com.navercorp.pinpoint.bootstrap.context.ServerMetaDataHolder;

import java.util.Set;

/**
 * Captures what a ServerMetaDataHolder publishes so tests can inspect it afterwards. The fields
 * are volatile, so the latest value written by a publishing thread is visible to a reading thread.
 */
public class TestableServerMetaDataListener implements ServerMetaDataHolder.ServerMetaDataListener {

    private volatile ServerMetaData serverMetaData;

    private volatile Set<Integer> ports;

    @Override
    public void publishServerMetaData(ServerMetaData serverMetaData) {
        this.serverMetaData = serverMetaData;
    }

    public ServerMetaData getServerMetaData() {
        return serverMetaData;
    }

    @Override
    public void publishAdditionalMetadata(Set<String> techs, int identifyingPort, Set<Integer> ports) {
        this.ports = ports;
    }

    @Override
    public void publishAdditionalMetadata4Standalone(Set<String> techs, int identifyingPort, Set<Integer> ports) {
        this.ports = ports;
    }
}

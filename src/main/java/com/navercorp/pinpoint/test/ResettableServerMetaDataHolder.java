package com.navercorp.pinpoint.test;

import com.navercorp.pinpoint.profiler.context.DefaultServerMetaDataHolder;

import java.util.List;

/**
 * Server-metadata holder whose state tests can clear between cases.
 */
public class ResettableServerMetaDataHolder extends DefaultServerMetaDataHolder {

    public ResettableServerMetaDataHolder(List<String> vmArgs) {
        super(vmArgs);
    }

    /**
     * Clears the inherited server name and service list but keeps the VM arguments given to the
     * constructor.
     */
    public void reset() {
        this.serverName = null;
        this.serviceInfos.clear();
    }
}

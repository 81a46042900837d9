/*
 * Connects a MetadataHandler to the microservice profiling lifecycle. start() starts the handler
 * before registering it with MetadataStore, so its scheduler is in place before records arrive.
 * stop() sends the handler's shutdown report and then unregisters it.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataHandler;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataStore;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class MetadataReportLifecycle implements MicroServiceProfileLifecycle {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private MetadataHandler metadataHandler;

    @Inject
    public MetadataReportLifecycle(MetadataHandler metadataHandler)
    {
        this.metadataHandler = metadataHandler;
    }

    public void start() {
        metadataHandler.start();
        MetadataStore.addHandler(metadataHandler);
    }

    public void stop() {
        metadataHandler.stop();
        MetadataStore.remove(metadataHandler);
    }

}

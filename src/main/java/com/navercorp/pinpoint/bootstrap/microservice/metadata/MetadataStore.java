/*
 * A static registry of metadata handlers, where handle gives one metadata object to each handler
 * registered at that moment, in the order added.
 */
package com.navercorp.pinpoint.bootstrap.microservice.metadata;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered metadata handlers, and the service metadata handed to them.
 */
public class MetadataStore {

    /**
     * Copy-on-write, so adding or removing a handler during handle leaves the running loop's
     * snapshot unchanged.
     */
    private static final List<MetadataHandler> HANDLERS = new CopyOnWriteArrayList<MetadataHandler>();

    public static void addHandler(MetadataHandler handler) {
        HANDLERS.add(handler);
    }

    public static void remove(MetadataHandler handler) {
        HANDLERS.remove(handler);
    }

    public static void handle(MicroServiceMetaData microServiceMetaData) {
        for (MetadataHandler handler : HANDLERS) {
            handler.handle(microServiceMetaData);
        }
    }
}

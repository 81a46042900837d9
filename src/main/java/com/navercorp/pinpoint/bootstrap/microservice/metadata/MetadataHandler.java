package com.navercorp.pinpoint.bootstrap.microservice.metadata;

/**
 * Receives the service metadata handed to MetadataStore.
 */
public interface MetadataHandler {

    String getName();

    void handle(MicroServiceMetaData microServiceMetaData);

    void start();

    void stop();
}

/*
 * Creates a Registry for the given registry type name.
 */
package com.navercorp.pinpoint.bootstrap.microservice.registry;

public interface RegistryFactory {

    Registry newRegistry(String type);
}

package com.navercorp.pinpoint.bootstrap.microservice.registry;

/**
 * Holds the factory of the registry a Spring Boot application registers with.
 */
public class SpringBootRegistry {

    private static volatile RegistryFactory registryFactory;

    public static void setRegistryFactory(RegistryFactory factory) {
        registryFactory = factory;
    }

    public static RegistryFactory getRegistryFactory() {
        return registryFactory;
    }
}

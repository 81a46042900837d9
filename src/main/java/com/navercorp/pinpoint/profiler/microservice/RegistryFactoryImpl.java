/*
 * Builds the one NacosRegistry the agent uses, and registers this factory with SpringBootRegistry
 * as soon as it is constructed. newRegistry ignores its type argument and caches the registry in a
 * static field shared by every factory instance.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.microservice.registry.Registry;
import com.navercorp.pinpoint.bootstrap.microservice.registry.RegistryFactory;
import com.navercorp.pinpoint.bootstrap.microservice.registry.SpringBootRegistry;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class RegistryFactoryImpl implements RegistryFactory {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    private static Registry registry = null;

    @Inject
    public RegistryFactoryImpl() {
        SpringBootRegistry.setRegistryFactory(this);
    }

    @Override
    public Registry newRegistry(String type) {
        try {
            // If creating the naming service throws, the field stays null and null is returned.
            // The next call then tries again.
            if(registry == null) {
                registry = new NacosRegistry(NacosNamingServiceWrapper.createNamingService());
            }
        }
        catch (Exception e) {
            LOGGER.error("new nacos registry enhance error: " + e.getMessage(), e);
        }
        return registry;
    }
}

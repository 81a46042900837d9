/*
 * Builds the list of Spring MVC mapping registries that the profiler consults, one instance per
 * handler style.
 */
package com.navercorp.pinpoint.profiler.transaction.springmvc;

import com.navercorp.pinpoint.bootstrap.context.transaction.IMappingRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * 返回spring mvc数据接入类列表
 *
 */
public class SpringMVCMappingRegistryFactory {

    /**
     * Returns a new mutable list on each call, method-handler mapping first and then URL-handler
     * mapping.
     */
    public static List<IMappingRegistry> createMappingRegistries() {
        List<IMappingRegistry> registries = new ArrayList<IMappingRegistry>();
        registries.add(new MethodHandlerRegistryMapping());
        registries.add(new UrlHandlerRegistryMapping());

        return registries;
    }
}

/*
 * Thin wrapper over a Nacos NamingService. createNamingService reads the server address and builds
 * the client. Every other method forwards its arguments unchanged and lets NacosException
 * propagate to the caller.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.listener.EventListener;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.Properties;

/**
 * The Nacos naming client the registry uses. Its server (host:port[,host:port...]) is
 * profiler.micro.service.registry.server.addr, read as the other microservice switches are.
 */
public class NacosNamingServiceWrapper {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(NacosNamingServiceWrapper.class);

    static final String SERVER_ADDR_KEY = "profiler.micro.service.registry.server.addr";

    private final NamingService namingService;

    /**
     * Package-private, so code outside this package gets instances only through
     * createNamingService.
     */
    NacosNamingServiceWrapper(NamingService namingService) {
        this.namingService = namingService;
    }

    public static NacosNamingServiceWrapper createNamingService() throws NacosException {
        String serverAddr = MicroServiceCommonUtil.getSystemParameter(SERVER_ADDR_KEY, "127.0.0.1:8848");
        LOGGER.warn("NacosNamingServiceWrapper create naming service, serverAddr: {}", serverAddr);

        Properties properties = new Properties();
        // "serverAddr" is the property NacosFactory reads for the server list. A comma-separated
        // list is passed through as is.
        properties.put("serverAddr", serverAddr);
        // If NacosFactory throws NacosException, no wrapper is created and the exception reaches
        // the caller.
        return new NacosNamingServiceWrapper(NacosFactory.createNamingService(properties));
    }

    public String getServerStatus() {
        return namingService.getServerStatus();
    }

    /**
     * Registers under the given group, so deregisterInstance has to be called with the same
     * service name and group to remove this instance.
     */
    public void registerInstance(String serviceName, String groupName, Instance instance) throws NacosException {
        namingService.registerInstance(serviceName, groupName, instance);
    }

    public void deregisterInstance(String serviceName, String groupName, Instance instance) throws NacosException {
        namingService.deregisterInstance(serviceName, groupName, instance);
    }

    public void subscribe(String serviceName, String groupName, EventListener listener) throws NacosException {
        namingService.subscribe(serviceName, groupName, listener);
    }

    public void unsubscribe(String serviceName, String groupName, EventListener listener) throws NacosException {
        namingService.unsubscribe(serviceName, groupName, listener);
    }
}

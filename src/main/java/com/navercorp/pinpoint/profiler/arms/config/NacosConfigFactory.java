/*
 * Builds and holds two process-wide Nacos ConfigService clients, one for ARMS config and one for
 * microservice config, each created for a given namespace. Both init methods share
 * initConfigService, which picks the endpoint by network mode and fills the client properties. A
 * creation failure is only logged and leaves that holder as it was, so a getter returns null until
 * an init has succeeded.
 */
package com.navercorp.pinpoint.profiler.arms.config;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.navercorp.pinpoint.bootstrap.config.ConfigFactory;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.Properties;

public class NacosConfigFactory {
    private final static PLogger logger = PLoggerFactory.getLogger(NacosConfigFactory.class.getName());

    /**
     * Set only by initArmsConfigService; null before that call or if the first creation failed.
     */
    private static ConfigService ARMS_CONFIG_SERVICE;
    private static ConfigService MICRO_SERVICE_CONFIG_SERVICE;

    public static ConfigService getArmsConfigService(){
        return ARMS_CONFIG_SERVICE;
    }

    public static ConfigService getMicroServiceConfigService(){
        return MICRO_SERVICE_CONFIG_SERVICE;
    }

    public static void initArmsConfigService(ProfilerConfig config, String namespace) {
        try {
            ARMS_CONFIG_SERVICE = initConfigService(config,namespace);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static void initMicroServiceConfigService(ProfilerConfig config, String namespace) {
        try {
            MICRO_SERVICE_CONFIG_SERVICE = initConfigService(config,namespace);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private static ConfigService initConfigService(ProfilerConfig config, String namespace) throws Exception{
        String endpoint;
        // In a VPC the endpoint comes from profiler.acm.endpoint, empty if unset; otherwise the
        // fixed public ACM host is used.
        if (ConfigFactory.isVPC) {
            endpoint = config.readString("profiler.acm.endpoint", "");
        } else {
            endpoint = "acm.aliyun.com";
        }

        logger.warn("[Diamond] NacosConfigFactory init, endpoint:" + endpoint + ", namespace: " + namespace);

        Properties properties = new Properties();
        properties.put("endpoint", endpoint);
        // port of the endpoint's address server; 8080 is the config client's own default
        properties.put("endpointPort", config.readString("profiler.acm.endpoint.port", "8080"));
        properties.put("namespace", namespace);
        properties.put("usePureClient", "true");

        // Creation failures surface as exceptions, which the calling init method catches and logs.
        return NacosFactory.createConfigService(properties);

    }

}

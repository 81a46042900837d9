/*
 * Starts and stops the shared xDS client when envoy xDS is enabled in MicroServiceConfig. On start
 * it also publishes the injected XdsService through XdsServiceHelper, so other code can query
 * endpoints. start connects to the configured xDS server, or to the default address when none is
 * set, and identifies this host by its name and IP.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.alibaba.edas.istio.xds.XdsClient;
import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.xds.XdsService;
import com.navercorp.pinpoint.bootstrap.microservice.xds.XdsServiceHelper;
import com.navercorp.pinpoint.bootstrap.util.NetworkUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.util.Arrays;

/**
 * @description pinpoint和edas-xds-client建立连接
 */
public class XdsGrpcServiceLifecycle implements XdsServiceLifecycle {
    private final static PLogger LOGGER = PLoggerFactory.getLogger(XdsRestServiceLifecycle.class);

    private static final String DEFAULT_XDS_SERVER = "istio-pilot.istio-system:15010";

    private XdsService xdsService;

    @Inject
    public XdsGrpcServiceLifecycle(XdsService xdsService) {
        this.xdsService = xdsService;
    }

    @Override
    public void start() {
        // When xDS is disabled, nothing is started and XdsServiceHelper is not given the service.
        if (!MicroServiceConfig.isEnvoyXdsEnable()) {
            LOGGER.warn("Xds server is unable");
            return;
        }
        String xdsServer = MicroServiceConfig.getEnvoyXdsServer();
        if (StringUtils.isEmptyOrNull(xdsServer)) {
            LOGGER.warn("Xds server is default server:{}", DEFAULT_XDS_SERVER);
            xdsServer = DEFAULT_XDS_SERVER;
        }
        String hostname = NetworkUtils.getHostName();
        String hostIp = NetworkUtils.getHostIp();
        LOGGER.warn("Start to startup edas xds client. Hostname:{}, Hostip:{}", hostname, hostIp);
        // The service is published only after startup returns, so if startup throws,
        // XdsServiceHelper is left unset.
        XdsClient.getClient().startup(Arrays.asList(xdsServer), hostname, hostIp);

        XdsServiceHelper.setXdsService(xdsService);
    }

    @Override
    public void stop() {
        // stop checks the same flag, so a client that was never started is not closed.
        if (!MicroServiceConfig.isEnvoyXdsEnable()) {
            return;
        }
        XdsClient.getClient().close();
    }

}

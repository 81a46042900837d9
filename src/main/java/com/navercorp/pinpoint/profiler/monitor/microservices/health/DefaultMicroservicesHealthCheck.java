/*
 * Decides whether the diagnosis HTTP server should run and, if so, adds a health handler to the
 * shared server for the configured port and starts it; stopping only removes this process's port
 * file. The enable flag is settled in order: a loss-less rule that is switched on sets it from its
 * aligned or related setting, then the system parameter overrides it, with the flag left by the
 * rule step as its default.
 */
package com.navercorp.pinpoint.profiler.monitor.microservices.health;

import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LossLessRule;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LosslessRuleConstants;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.NetUtils;

/**
 * default MicroservicesHealthCheck
 */
public class DefaultMicroservicesHealthCheck implements MicroservicesHealthCheck {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    @Inject
    public DefaultMicroservicesHealthCheck() {
    }

    public void start() {
        /*
         Loss-less is enabled, and the http server needs to be set up for communication.
         */
        LossLessRule lossLessRule = LosslessRuleConstants.LOSS_LESS_RULE;
        // Only a present rule whose enable value equals OPEN touches the flag; otherwise the
        // configured value stays as it was.
        if (lossLessRule != null && LosslessRuleConstants.OPEN.equals(lossLessRule.getEnable())) {
            boolean enable = lossLessRule.getAligned() || lossLessRule.getRelated();
            MicroServiceConfig.setIsOpenHttpServerEnable(enable);
        }

        try {
            // The current flag, as "true" or "false", is passed as the default, so a missing
            // parameter keeps the rule step's result; parseBoolean gives false for any text but a
            // case-insensitive "true".
            boolean enable = Boolean.parseBoolean(MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.open.http.server.enable",
                    MicroServiceConfig.isOpenHttpServerEnable() + ""));
            MicroServiceConfig.setIsOpenHttpServerEnable(enable);
        } catch (Exception ignored) {
        }

        if (MicroServiceConfig.isOpenHttpServerEnable()) {
            startOpenMicroServiceHttpServer();
        }
    }

    public void stop() {
        // The HTTP server is not stopped here; only the file named by this process id is removed.
        PortSupport.deletePortFile();
    }

    /**
     * start the micro-service diagnosis http server
     */
    private void startOpenMicroServiceHttpServer() {

        int serverPort = MicroServiceConfig.getOpenHttpServerPort();
        MicroServiceHandler health = new MicroServiceHandler(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_HEALTH);
        // getInstance returns the same object for a given port, so both calls reach one instance;
        // the handler is added before start, so it is queued and bound once the server is created.
        SimpleMicroServiceHttpServer.getInstance(NetUtils.getLocalV4Ip(), serverPort).addHandler(health);
        SimpleMicroServiceHttpServer.getInstance(NetUtils.getLocalV4Ip(), serverPort).start();
    }

}

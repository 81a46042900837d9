/*
 * Starts scenario monitoring by preparing the scenario library and wiring its output to the
 * collector. A store handler named scenario-stat wraps each line in a TProfData of type 32 and
 * sends it through the span data sender. A SimpleStatHandler with the same name and ';' as
 * separator is registered with ArmsStatServer and given that store handler. Separately, a
 * ScenarioStoreHandler batches scenario entries and sends them through the enhanced sender.
 */
package com.navercorp.pinpoint.profiler.arms.scenario;

import com.alibaba.apm.common.stat.ArmsStatServer;
import com.alibaba.apm.common.store.ArmsStoreServer;
import com.alibaba.apm.common.store.StoreHandler;
import com.alibaba.apm.stat.SimpleStatHandler;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.profiler.context.module.SpanDataSender;
import com.navercorp.pinpoint.profiler.sender.DataSender;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.navercorp.pinpoint.thrift.dto.TProfData;

import javax.inject.Inject;

/**
 * 业务监控入口
 *
 */
public class DefaultScenarioMonitor implements ScenarioMonitor {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(DefaultScenarioMonitor.class);

    private final DataSender spanDataSender;
    private final EnhancedDataSender enhancedDataSender;
    /**
     * profilerConfig is only null-checked and not kept; the two senders are stored as given.
     */
    @Inject
    public DefaultScenarioMonitor(ProfilerConfig profilerConfig,
                                  @SpanDataSender DataSender spanDataSender, EnhancedDataSender enhancedDataSender) {
        if (profilerConfig == null) {
            throw new NullPointerException("profilerConfig must not be null");
        }
        this.spanDataSender = spanDataSender;
        this.enhancedDataSender = enhancedDataSender;
    }

    @Override
    public void start() {

        LOGGER.warn("Scenario module start");
        // Runs before any handler is registered, so the scenario configuration is set up first.
        ScenarioInitializer.init();

        // 场景数据上报
        StoreHandler storeHandler = new StoreHandler() {
            @Override
            public String getName() {
                return "scenario-stat";
            }

            @Override
            public void store(String log) {
                // Type 32 tags the payload; the license key and app id identify the sending agent.
                TProfData tData = new TProfData();
                tData.setLicenseKey(ArmsApmConstants.licenseKey);
                tData.setAgentId(ArmsApmConstants.appId);
                tData.setType(32);
                tData.setData(log);
                spanDataSender.send(tData);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.warn("send ScenarioStat Data: {}", log);
                }
            }

            @Override
            public void flush() {

            }
        };
        ArmsStoreServer.getInstance().addStoreHandler(storeHandler);
        // Reuses the store handler's name so the stat handler and the store handler are paired
        // under scenario-stat.
        ArmsStatServer.getInstance().addStatHandler(new SimpleStatHandler(storeHandler.getName(), storeHandler, ';'));
        // Scenario stat lines stored under "default_scenario_store" go to the collector in batches per timestamp.
        ArmsStoreServer.getInstance().addStoreHandler(new ScenarioStoreHandler(enhancedDataSender, ArmsApmConstants.serverIp,
                ArmsApmConstants.licenseKey, ArmsApmConstants.appId));

    }

    /**
     * Does nothing; the handlers registered in start remain registered.
     */
    @Override
    public void stop() {

    }
}

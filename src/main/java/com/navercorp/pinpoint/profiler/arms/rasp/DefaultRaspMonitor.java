/*
 * Connects RASP output to the collector by registering three store handlers with the shared
 * ArmsStoreServer under the names rasp-attack, rasp-dependence and rasp-stat, but only if RASP is
 * enabled when start runs. Each handler wraps a data string in a TRaspData stamped with the
 * license key, the app id and a type code of 21, 22 or 23, and passes it to the injected RASP data
 * sender. Each store call re-reads the enable flag, so data arriving after RASP is switched off is
 * dropped while the handlers stay registered.
 */
package com.navercorp.pinpoint.profiler.arms.rasp;

import com.alibaba.apm.common.store.ArmsStoreServer;
import com.alibaba.apm.common.store.StoreHandler;
import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.profiler.context.module.RaspDataSender;
import com.navercorp.pinpoint.profiler.sender.DataSender;
import com.navercorp.pinpoint.thrift.dto.TRaspData;

public class DefaultRaspMonitor implements RaspMonitor {



    /**
     * Names the three handlers report through getName when registered with ArmsStoreServer.
     */
    private static final String RASP_DEPENDENCE_KEY = "rasp-dependence";
    private static final String RASP_ATTACK_KEY = "rasp-attack";
    private static final String RASP_STAT_KEY = "rasp-stat";


    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private final ProfilerConfig profilerConfig;

    private final DataSender raspDataSender;

    @Inject
    public DefaultRaspMonitor(
            @RaspDataSender DataSender raspDataSender,
            ProfilerConfig profilerConfig) {
        // Only the config is required here; a null config fails at construction rather than at
        // start.
        if (profilerConfig == null){
            throw new NullPointerException("profilerConfig must not be null");
        }
        this.profilerConfig = profilerConfig;
        this.raspDataSender = raspDataSender;
    }

    @Override
    public void start() {
        // Checked once: if RASP is off at start, no handlers are registered and enabling it later
        // changes nothing until start runs again.
        if (profilerConfig.isRaspEnable()){

            logger.warn("RASP init start.");

            //rasp 攻击上报
            StoreHandler raspAttackHandler = new StoreHandler() {
                @Override
                public String getName() {
                    return RASP_ATTACK_KEY;
                }

                @Override
                public void store(String data) {
                    // Re-checked per call because the flag can change after registration; when it
                    // is false the data is discarded.
                    if (profilerConfig.isRaspEnable()){
                        TRaspData tRaspData = new TRaspData();
                        tRaspData.setLicenseKey(ArmsApmConstants.licenseKey);
                        tRaspData.setAgentId(ArmsApmConstants.appId);
                        // Type code 21 goes with the attack handler; the dependence and stat
                        // handlers use 22 and 23.
                        tRaspData.setType(21);
                        tRaspData.setData(data);

                        // Sent before logging; every sent item is logged at warn, and also at info
                        // when info is enabled.
                        raspDataSender.send(tRaspData);
                        if (logger.isInfoEnabled()) {
                            logger.info("rasp attack data: " + data);
                        }

                        logger.warn("send rasp attack data." + data);
                    }
                }

                // Nothing is buffered, so flush has nothing to do.
                @Override
                public void flush() {

                }
            };
            ArmsStoreServer.getInstance().addStoreHandler(raspAttackHandler);

            StoreHandler raspDependenceHandler = new StoreHandler() {
                @Override
                public String getName() {
                    return RASP_DEPENDENCE_KEY;
                }

                @Override
                public void store(String data) {
                    if (profilerConfig.isRaspEnable()){
                        TRaspData tRaspData = new TRaspData();
                        tRaspData.setLicenseKey(ArmsApmConstants.licenseKey);
                        tRaspData.setAgentId(ArmsApmConstants.appId);
                        tRaspData.setType(22);
                        tRaspData.setData(data);

                        raspDataSender.send(tRaspData);
                        if (logger.isInfoEnabled()) {
                            logger.info("rasp dependence data: " + data);
                        }

                        logger.warn("send rasp dependence data. " + data);
                    }
                }

                @Override
                public void flush() {

                }
            };
            ArmsStoreServer.getInstance().addStoreHandler(raspDependenceHandler);

            StoreHandler raspStatHandler = new StoreHandler() {
                @Override
                public String getName() {
                    return RASP_STAT_KEY;
                }

                @Override
                public void store(String data) {
                    if (profilerConfig.isRaspEnable()){
                        TRaspData tRaspData = new TRaspData();
                        tRaspData.setLicenseKey(ArmsApmConstants.licenseKey);
                        tRaspData.setAgentId(ArmsApmConstants.appId);
                        tRaspData.setType(23);
                        tRaspData.setData(data);

                        raspDataSender.send(tRaspData);
                        if (logger.isInfoEnabled()) {
                            logger.info("rasp stat data: " + data);
                        }

                        logger.warn("send rasp stat data. " + data);
                    }
                }

                @Override
                public void flush() {

                }
            };
            ArmsStoreServer.getInstance().addStoreHandler(raspStatHandler);

        }else {
            logger.warn("RASP is disabled.");
        }

    }

    /**
     * Only logs; the handlers registered in start stay with ArmsStoreServer.
     */
    @Override
    public void stop() {
        logger.info("RASP stopped");
    }
}

/*
 * Wires the tprof/JStack Plus machinery into the agent. The constructor registers a config
 * listener. start() sets up stat logging and registers three StoreHandlers, each of which wraps a
 * stored string in a TProfData and sends it through the span DataSender. It then initialises
 * JStackPlusInitializer and pushes the current properties once. Each handler tags its data with
 * its own type number under the same license key and app id. Later config changes reach
 * TraceNotifyFactory through the listener, and stop() only shuts the initializer down.
 */
package com.navercorp.pinpoint.profiler.arms.tprof;

import com.alibaba.apm.common.EnvInfo;
import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.stat.ArmsStatServer;
import com.alibaba.apm.common.store.ArmsStoreServer;
import com.alibaba.apm.common.store.StoreHandler;
import com.alibaba.apm.jstackplus.JStackPlusInitializer;
import com.alibaba.apm.stat.SimpleStatHandler;
import com.alibaba.apm.stat.StatLogController;
import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.profiler.context.module.SpanDataSender;
import com.navercorp.pinpoint.profiler.sender.DataSender;
import com.navercorp.pinpoint.thrift.dto.TProfData;

import java.util.Map;
import java.util.Properties;

/**
 * Default JSTack plus Monitor.
 *
 */
public class DefaultTprofMonitor implements TprofMonitor {

    /**
     * Handler names: each StoreHandler returns one of these from getName, and the thread-stat name
     * also labels the stat handler.
     */
    private static final String JSTACK_PLUS_STATUS_KEY = "jstack-plus-status";
    private static final String JSTACK_PLUS_SNAPSHOT_KEY = "jstack-plus";
    private static final String JSTACK_PLUS_THREAD_STAT_KEY = "stat-thread-stat";
    /**
     * Passed to SimpleStatHandler together with the thread-stat handler.
     */
    private static final char THREAD_STAT_KEY_DELIMITER = '@';

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private final ProfilerConfig profilerConfig;

    /**
     * Used only to send TProfData from the store handlers; unlike profilerConfig, it is not
     * null-checked.
     */
    private final DataSender spanDataSender;

    @Inject
    public DefaultTprofMonitor(@SpanDataSender DataSender spanDataSender, ProfilerConfig profilerConfig) {
        // Checked eagerly because the listener is registered on it right below.
        if (profilerConfig == null) {
            throw new NullPointerException("profilerConfig must not be null");
        }
        this.profilerConfig = profilerConfig;
        this.spanDataSender = spanDataSender;

        // 单例注册diamond检测动作
        this.profilerConfig.addListener(new DiamondChangeListener() {
            @Override
            public void action(Properties properties, Map<String, Object> context) {
                // Each config change is forwarded to the singleton TraceNotifyFactory, which hands
                // the properties to ArmsConfigServer.
                logger.warn("JStack Plus diamond exec action.");
                TraceNotifyFactory.getInstance().action(properties, context);
            }
        });
    }

    @Override
    public void start() {
        // Order of steps: stat logging starts first, then the handlers are registered, then
        // initARMS runs, and the initial config push comes last.
        logger.warn("JStack Plus init start.");

        // 初始化 Stat 模块
        StatLogController.start();

        // 注册数据存储器
        StoreHandler snapshotStoreHandler = new StoreHandler() {
            @Override
            public String getName() {
                return JSTACK_PLUS_SNAPSHOT_KEY;
            }

            @Override
            public void store(String data) {
                // Built on each call from the static license key and app id read at store time, so
                // later values set on ArmsApmConstants are picked up.
                TProfData tProfData = new TProfData();
                tProfData.setLicenseKey(ArmsApmConstants.licenseKey);
                tProfData.setAgentId(ArmsApmConstants.appId);
                tProfData.setType(7);
                tProfData.setData(data);

                spanDataSender.send(tProfData);

                // The full payload is logged only at info level, while the warn line below is
                // written for every send.
                if (logger.isInfoEnabled()) {
                    logger.info("JStack Plus data: " + tProfData.getData());
                }

                logger.warn("send JStack Plus data.");
            }

            @Override
            public void flush() {
                // do nothing
            }

        };
        // Handlers are added to the process-wide ArmsStoreServer singleton, which routes data to
        // them by name.
        ArmsStoreServer.getInstance().addStoreHandler(snapshotStoreHandler);

        // 状态同步的存储器
        StoreHandler taskStoreHandler = new StoreHandler() {
            @Override
            public String getName() {
                return JSTACK_PLUS_STATUS_KEY;
            }

            @Override
            public void store(String data) {
                TProfData tProfData = new TProfData();
                tProfData.setLicenseKey(ArmsApmConstants.licenseKey);
                tProfData.setAgentId(ArmsApmConstants.appId);
                // Status data uses type 1001 and, unlike the other two handlers, logs nothing.
                tProfData.setType(1001);
                tProfData.setData(data);

                spanDataSender.send(tProfData);
            }

            @Override
            public void flush() {
                // do nothing
            }

        };
        ArmsStoreServer.getInstance().addStoreHandler(taskStoreHandler);


        StoreHandler statStoreHandler = new StoreHandler() {
            @Override
            public String getName() {
                return JSTACK_PLUS_THREAD_STAT_KEY;
            }

            @Override
            public void flush() {
                // do nothing
            }

            @Override
            public void store(String data) {
                TProfData tProfData = new TProfData();
                tProfData.setLicenseKey(ArmsApmConstants.licenseKey);
                tProfData.setAgentId(ArmsApmConstants.appId);
                // Thread-stat data is sent as type 5.
                tProfData.setType(5);
                tProfData.setData(data);

                spanDataSender.send(tProfData);

                if (logger.isInfoEnabled()) {
                    logger.info("send JStack Plus Stat Data: " + tProfData.getData());
                }
            }
        };
        ArmsStoreServer.getInstance().addStoreHandler(statStoreHandler);
        // The same handler instance is registered with both the store server and, through
        // SimpleStatHandler, the stat server, under one name.
        ArmsStatServer.getInstance().addStatHandler(new SimpleStatHandler(statStoreHandler.getName(),
                statStoreHandler, THREAD_STAT_KEY_DELIMITER));


        // 注册 appId / traceLogger...
        EnvInfo.setAppId(ArmsApmConstants.appId);
        // Routes the library's TraceLogger output into the agent's own logger.
        TProfLoggerAdapter tProfLoggerAdapter = new TProfLoggerAdapter();
        TraceLogger.setSimpleLogger(tProfLoggerAdapter);

        JStackPlusInitializer.getInstance().initARMS();

        // 同步配置
        Properties properties = profilerConfig.getProperties();
        logger.warn("JStack Plus init diamond notify.");
        // The initial sync passes a null context, whereas listener calls pass the change context;
        // TraceNotifyFactory uses only the properties either way.
        TraceNotifyFactory.getInstance().action(properties, null);

        logger.warn("JStack Plus init end.");

    }

    @Override
    public void stop() {
        JStackPlusInitializer.getInstance().shutdown();
        logger.info("JStack Plus stopped");
    }

}

/*
 * Subscribes this agent to a set of microservice rule documents in a Nacos config service and
 * copies each parsed rule into the static holders that other agent code reads (canary, auth,
 * degrade, mock, lossless, outlier, shutdown, MQ gray and routing). start() registers one Listener
 * per fixed dataId, and addListenerAndGetConfig feeds each listener the current content right
 * after registering it. A single-threaded scheduler then runs every second. Each run watches a pod
 * annotation file for tag changes and adds or removes gray-rule and common-rule listeners so they
 * match the app ids subscribed in CanaryConstants and CommonConstants. The constructor must run
 * before start(), since it sets up the config service, the main dataId and the group (regionId).
 */
package com.navercorp.pinpoint.profiler.arms.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.config.DiamondProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.listener.MicroServiceACMChangeListener;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeContext;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MscAccount;
import com.navercorp.pinpoint.bootstrap.microservice.auth.AuthConstants;
import com.navercorp.pinpoint.bootstrap.microservice.auth.MseServiceAuth;
import com.navercorp.pinpoint.bootstrap.microservice.canary.ArgumentRule;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.DynamicRouterEnv;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.bootstrap.microservice.canary.RestRule;
import com.navercorp.pinpoint.bootstrap.microservice.common.CommonConstants;
import com.navercorp.pinpoint.bootstrap.microservice.common.CommonRuleConfig;
import com.navercorp.pinpoint.bootstrap.microservice.dynamic.DynamicExecute;
import com.navercorp.pinpoint.bootstrap.microservice.dynamic.DynamicStatus;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LossLessRule;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LosslessRuleConstants;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MockRuleConstants;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MseMockRule;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.MicroServiceOutlierConfigListener;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierInstruction;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierInstructionCenter;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownConfig;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.microservice.timeout.TimeoutConfigSyncUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps its own list of MicroServiceACMChangeListener objects that receive the main
 * "micro.service.<mscAppId>" document as Properties, and owns every Nacos listener registered in
 * start().
 */
public class MicroServiceConfigListener implements MicroServiceAcmConfigListener {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(MicroServiceConfigListener.class.getName());
    /**
     * Maps each app id with a registered gray-rule listener to that listener, so the same Listener
     * object can be passed to removeListener when the app id drops out. The map is static, so all
     * instances share it.
     */
    private static ConcurrentMap<String, Listener> already_listened_dynamic_appId_Map = new ConcurrentHashMap<>();
    /**
     * Created once in the static block with one thread; start() schedules the periodic sync task
     * on it, so the task never overlaps itself.
     */
    private static ScheduledExecutorService MICRO_SERVICE_CONFIG_SCHEDULER = null;
    /**
     * The initial delay and the delay between runs of the periodic sync task, in milliseconds.
     */
    private static final long COMMON_RULE_UPDATE_INTERVAL = 1000L;
    /**
     * Plays the same role as already_listened_dynamic_appId_Map, but for common-rule listeners
     * keyed by subscribed app id.
     */
    private static ConcurrentMap<String, Listener> commonListenedDynamicAppIdMap = new ConcurrentHashMap<>();
    /**
     * 2 * 24 * 3600 is 172,800 and is computed as an int; multiplying by 1000L turns it into a
     * long, giving 172,800,000 ms. Subscriptions whose last timestamp is older than this are
     * dropped.
     */
    private static final long COMMON_APP_EXPIRE_TWO_DAY = 2 * 24 * 3600 * 1000L;
    /**
     * False until the annotation file is read for the first time. That first read only records the
     * tag. It does not count as a change.
     */
    private static volatile boolean firstInitTag = false;
    /**
     * The lastModified value of the annotation file when the current GLOBAL_TAG was stored. -1
     * makes the first comparison differ from any real timestamp.
     */
    private static volatile long tagFileModifyTime = -1;

    static {
        // The scheduler is built when the class is loaded, so it exists before any instance calls
        // start().
        MICRO_SERVICE_CONFIG_SCHEDULER = new ScheduledThreadPoolExecutor(1, new PinpointThreadFactory("MICRO_SERVICE_CONFIG_SCHEDULER", true));
    }

    private ProfilerConfig config;
    private String dataId;
    private String regionId;
    /**
     * The shared map that is passed to every MicroServiceACMChangeListener.action call, so those
     * listeners can keep state between config pushes.
     */
    private Map<String, Object> context;
    /**
     * Stays null when the config is not a DiamondProfilerConfig. addListener checks for that case.
     */
    private List<MicroServiceACMChangeListener> listeners;
    /**
     * Used as the value for every entry in DiffDataIds, because ConcurrentHashMap rejects null
     * values. Only the keys matter.
     */
    private Object OBJECT = new Object();

    /**
     * Only a DiamondProfilerConfig gets set up. It initialises the shared Nacos config service for
     * the configured namespace, builds the main dataId, and reads the current document once with a
     * 6000 ms timeout. Any other config leaves dataId, regionId, context and listeners null. A
     * failed first read is only logged; start() reads the document again later.
     */
    @Inject
    public MicroServiceConfigListener(ProfilerConfig config) {
        this.config = config;
        if (config instanceof DiamondProfilerConfig) {
            DiamondProfilerConfig diamondProfilerConfig = (DiamondProfilerConfig) config;
            String namespace = diamondProfilerConfig.getMicroserviceAcmNamespace();
            NacosConfigFactory.initMicroServiceConfigService(config, namespace);

            this.config = diamondProfilerConfig;
            this.regionId = diamondProfilerConfig.getRegionId();
            this.context = new HashMap<>();
            // Nacos dataIds use '-' where the app id has '@'. For example, an mscAppId of "a@b"
            // gives "micro.service.a-b".
            this.dataId = String.format("micro.service.%s", ArmsApmConstants.mscAppId.replace("@", "-"));
            this.listeners = new ArrayList<>();
            // The outlier listener is always first in the list, so it handles each document before
            // listeners added later through addListener.
            listeners.add(new MicroServiceOutlierConfigListener());

            try {
                //初始化获取传统环境下模块的相关配置信息
                String configInfo = NacosConfigFactory.getMicroServiceConfigService().getConfig(dataId, regionId, 6000L);
                dealConfigInfo(configInfo);
            } catch (Exception e) {
                LOGGER.warn("[MicroServiceACM] get configInfo err message {}", e.getMessage());
            }
        }
    }

    @Override
    public void start() {
        // Every registration below uses this one service instance and uses regionId as the Nacos
        // group.
        final ConfigService configService = NacosConfigFactory.getMicroServiceConfigService();
        try {
            // The main document goes through dealConfigInfo here and in the constructor, so later
            // pushes reach the same Properties listeners as the initial read.
            addListenerAndGetConfig(configService, this.dataId, this.regionId, new Listener() {
                @Override
                public Executor getExecutor() {
                    // A null executor lets the config client call receiveConfigInfo on its own
                    // notification thread. The same holds for every listener class in this file.
                    return null;
                }

                @Override
                public void receiveConfigInfo(String configInfo) {
                    if (StringUtils.isEmpty(configInfo)) {
                        return;
                    }
                    dealConfigInfo(configInfo);
                }
            });
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] start addOutlierListener err message {}", e.getMessage());
        }

        try {
            // Each registration sits in its own try block, so a failure for one dataId is logged
            // and the later ones are still attempted.
            String dataId = String.format("micro.service.outlier2.%s", ArmsApmConstants.appId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new OutlierInstructionListener());
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] start addOutlierInstructionListener err message {}", e.getMessage());
        }

        try {
            String dataId = String.format("micro.service.shutdown.%s", ArmsApmConstants.appId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new GraceFulShutDownConfigListener());
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] start addOutlierInstructionListener err message {}", e.getMessage());
        }

        try {
            // The DUBBO and SPRING_CLOUD auth documents share one try block, so if the first
            // registration throws, the second is skipped.
            String dataId = String.format("micro.service.auth.DUBBO.%s", ArmsApmConstants.mscAppId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new AuthRuleListener());

            dataId = String.format("micro.service.auth.SPRING_CLOUD.%s", ArmsApmConstants.mscAppId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new AuthRuleListener());
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] start addAuthRuleListener err message {}", e.getMessage());
        }

        try {
            // One DegradeListener instance serves the app-level, license-level and region-level
            // degrade documents. Its synchronized callback therefore handles one of the three
            // payloads at a time.
            DegradeListener degradeListener = new DegradeListener();

            String dataId = String.format("micro.service.degrade.%s", ArmsApmConstants.mscAppId.replace("@", "-"));
            String userDegradeDataId = String.format("micro.service.user.degrade.%s", ArmsApmConstants.mscLicenseKey.replace("@", "-"));
            // This key is built from regionId, unlike most other keys, which are built from an app
            // id or the license key.
            String regionDegradeDataId = String.format("micro.service.region.degrade.%s", this.regionId);
            addListenerAndGetConfig(configService, dataId, this.regionId, degradeListener);
            addListenerAndGetConfig(configService, userDegradeDataId, this.regionId, degradeListener);
            addListenerAndGetConfig(configService, regionDegradeDataId, this.regionId, degradeListener);
        } catch (Throwable e) {
            LOGGER.warn("[MicroServiceACM] start addDemotionRuleListener err message {}", e.getMessage());
        }

        try {
            UserAccountListener userAccountListener = new UserAccountListener();

            String dataId = String.format("micro.service.account.user.%s", ArmsApmConstants.mscLicenseKey.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, userAccountListener);
        } catch (Throwable e) {
            LOGGER.warn("[MicroServiceACM] start userAccountListener err message {}", e.getMessage());
        }

        try {
            // The route env document is registered before the swimming group document, so on
            // start-up DYNAMIC_ROUTER_ENVS is already filled when SwimmingGroupListener first
            // looks at it.
            String dataId = String.format("micro.service.route.env.%s", ArmsApmConstants.region);
            addListenerAndGetConfig(configService, dataId, this.regionId, new TagRouterEnvRuleListener());
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] start addDynamicRouterEnvRuleListener err message {}", e.getMessage());
        }

        try {
            String dataId = String.format("micro.service.route.http.%s", ArmsApmConstants.mscAppId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new RouteHttpRuleListener());
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] start addRouteHttpRuleListener err message {}", e.getMessage());
        }

        try {
            String dataId = String.format("micro.service.dubbo.trace.enhance.%s", ArmsApmConstants.appId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new DubboTraceEnhanceListener());
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] start add DubboTraceEnhanceListener err message {}", e.getMessage());
        }

        try {
            String dataId = String.format("micro.service.swimming.app.%s", ArmsApmConstants.mscAppId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new SwimmingGroupListener());
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] start add SwimmingGroupListener err message {}", e.getMessage());
        }

        try {
            String dataId = String.format("micro.service.lossless.%s", ArmsApmConstants.mscAppId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new LosslessRuleListener());
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] start lossless online rule listener err message {}", e.getMessage());
        }

        try {
            String dataId = String.format("micro.service.mock.%s", ArmsApmConstants.mscAppId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new MockRuleListener());
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] start mock rule listener err message {}", e.getMessage());
        }

        // The success message is logged only when registration and the first read both return
        // normally.
        try {
            String dataId = String.format("micro.service.mq.gray.%s", ArmsApmConstants.mscAppId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new MQGrayRuleListener());
            LOGGER.warn("[MicroServiceACM][RocketMQ Gray] add rocket mq gray config listener success");
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM][RocketMQ Gray] add rocket mq gray config listener err,", e);
        }

        try {
            String dataId = String.format("micro.service.test.mock.%s", ArmsApmConstants.mscAppId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new TestMockRuleListener());
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] start test mock rule listener err message {}", e.getMessage());
        }

        try {
            String dataId = String.format("micro.service.mq.gray.enable.%s", ArmsApmConstants.mscAppId.replace("@", "-"));
            addListenerAndGetConfig(configService, dataId, this.regionId, new MessageQueueRouteSwitchListener());
            LOGGER.warn("[MicroServiceACM][RocketMQ Gray] add rocket mq gray switch listener success");
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM][RocketMQ Gray] add rocket mq gray switch listener err,", e);
        }
        LOGGER.warn("listen micro service common rules");
        LOGGER.warn("micro service canary enable is {}, listen canary rules", MicroServiceConfig.isCanaryEnable());
        // periodically watch the tag file and sync canary and common rule listeners
        MICRO_SERVICE_CONFIG_SCHEDULER.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {

                // Step one of each tick: when enabled, detect a change to the service tag in the
                // annotation file.
                if (MicroServiceConfig.isTagFileListenerEnable()) {
                    FileReader fr = null;
                    try {
                        // Read as a Java Properties file. Only the "alicloud.service.tag" key is
                        // used, and it defaults to "" when absent.
                        File file = new File("/etc/podinfo/annotations");
                        if (file.exists()) {
                            // The file is parsed only when its modification time differs from the
                            // one stored for the current tag.
                            if (tagFileModifyTime != file.lastModified()) {
                                Properties properties = new Properties();
                                fr = new FileReader(file);
                                properties.load(fr);
                                // The first successful read stores the tag and timestamp without
                                // triggering anything. Later reads that find a different tag
                                // execute a DynamicStatus of "-1" before storing the new tag and
                                // timestamp.
                                if (!firstInitTag) {
                                    firstInitTag = true;
                                    tagFileModifyTime = file.lastModified();
                                    CanaryConstants.GLOBAL_TAG = properties.getProperty("alicloud.service.tag", "");
                                } else if (!CanaryConstants.GLOBAL_TAG.equals(properties.getProperty("alicloud.service.tag", ""))) {

                                    LOGGER.error("[Dynamic] tag changed: " + properties.getProperty("alicloud.service.tag"));
                                    //标签发生变化，将动态状态置为 -1
                                    DynamicStatus dynamicStatus = new DynamicStatus();
                                    dynamicStatus.setStatus("-1");
                                    DynamicExecute.execute(dynamicStatus);
                                    CanaryConstants.GLOBAL_TAG = properties.getProperty("alicloud.service.tag", "");
                                    tagFileModifyTime = file.lastModified();
                                }
                            }
                        }
                    } catch (FileNotFoundException fe) {
                        // The file can vanish between the exists() check and opening the reader.
                        // That case lands here.
                        LOGGER.error("/etc/podinfo/annotations not exists.");
                    } catch (Throwable e) {
                        LOGGER.error("read annotations file error: " + e.getMessage());
                    } finally {
                        // The reader is closed whatever happened above. Errors from close are
                        // ignored so they cannot stop the rest of the tick.
                        if (fr != null) {
                            try {
                                fr.close();
                            } catch (Throwable e) {

                            }
                        }
                    }
                }
                // Step two: when canary is enabled, make the set of gray-rule listeners match the
                // app ids subscribed in CanaryConstants.
                if (MicroServiceConfig.isCanaryEnable()) {
                    // calculateDiffAppIds also drops expired subscriptions, so an app id that
                    // expired on this tick shows up in deletedDataIds.
                    DiffDataIds diffAppIds = MicroServiceConfigListener.this.calculateDiffAppIds();
                    // 处理新增的appId
                    for (String appId : diffAppIds.newDataIds.keySet()) {
                        String dataId = String.format("micro.service.gray.%s", appId.replace("@", "-"));
                        CanaryRuleListener listener = new CanaryRuleListener();
                        try {
                            addListenerAndGetConfig(configService, dataId, MicroServiceConfigListener.this.regionId, listener);
                            LOGGER.warn("add micro service gray listener success, dataId {}", dataId);
                            // The appId is recorded only after the add succeeds. If the add or
                            // the read after it throws, the listener is removed again and the id
                            // stays out of the map and shows up in newDataIds again on the next
                            // tick, so the add is retried.
                            already_listened_dynamic_appId_Map.put(appId, listener);
                        } catch (Throwable t) {
                            // Registration happens before the read in addListenerAndGetConfig, so
                            // a failed read can leave the listener registered. It is removed here
                            // so nothing outside the map stays attached.
                            if (configService != null) {
                                configService.removeListener(dataId, MicroServiceConfigListener.this.regionId, listener);
                            }
                            LOGGER.error("[MicroServiceACM] dynamic addListeners err: " + t.getMessage(), t);
                        }
                    }
                    // 处理删除的appId
                    for (String appId : diffAppIds.deletedDataIds.keySet()) {
                        try {
                            String deleteDataId = String.format("micro.service.gray.%s", appId.replace("@", "-"));
                            // The stored listener is needed because removeListener matches the
                            // exact Listener object that was added.
                            Listener listener = already_listened_dynamic_appId_Map.get(appId);
                            NacosConfigFactory.getMicroServiceConfigService().removeListener(deleteDataId, MicroServiceConfigListener.this.regionId, listener);
                            already_listened_dynamic_appId_Map.remove(appId);
                        } catch (Throwable t) {
                            LOGGER.error("[MicroServiceACM] dynamic removeListeners err: " + t.getMessage(), t);
                        }
                    }
                }

                // Step three is skipped while the degrade timeout check returns true. The tag and
                // canary steps above still run on that tick.
                if (DegradeCenter.degradeTimeout()) {
                    return;
                }
                // Common rules use the same add and remove steps as gray rules, but with
                // CommonConstants subscriptions, CommonConstants.getCommonDataId keys and
                // commonListenedDynamicAppIdMap.
                DiffDataIds diffAppIds = MicroServiceConfigListener.this.syncDiffAppIds();
                for (String appId : diffAppIds.newDataIds.keySet()) {
                    String dataId = CommonConstants.getCommonDataId(appId);
                    CommonRuleListener listener = new CommonRuleListener();
                    try {
                        addListenerAndGetConfig(configService, dataId, MicroServiceConfigListener.this.regionId, listener);
                        LOGGER.warn("add micro service common listener success, dataId {}", dataId);
                        // As with gray rules, the app id is recorded only after a successful add,
                        // so a failed add is retried on the next tick.
                        commonListenedDynamicAppIdMap.put(appId, listener);
                    } catch (Throwable t) {
                        if (configService != null) {
                            configService.removeListener(dataId, MicroServiceConfigListener.this.regionId, listener);
                        }
                        LOGGER.error("[MicroServiceACM] common dynamic addListeners err: " + t.getMessage(), t);
                    }
                }
                // Same as the gray-rule removal: a failure keeps the entry, so removal is tried
                // again on the next tick.
                for (String appId : diffAppIds.deletedDataIds.keySet()) {
                    try {
                        String deleteDataId = CommonConstants.getCommonDataId(appId);
                        Listener listener = commonListenedDynamicAppIdMap.get(appId);
                        NacosConfigFactory.getMicroServiceConfigService().removeListener(deleteDataId, MicroServiceConfigListener.this.regionId, listener);
                        commonListenedDynamicAppIdMap.remove(appId);
                    } catch (Throwable t) {
                        LOGGER.error("[MicroServiceACM] common dynamic removeListeners err: " + t.getMessage(), t);
                    }
                }
            }
        }, COMMON_RULE_UPDATE_INTERVAL, COMMON_RULE_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Holds the result of comparing subscribed app ids with listened app ids. The keys of
     * newDataIds need a listener added, and the keys of deletedDataIds need their listener
     * removed.
     */
    class DiffDataIds {
        /**
         * Both maps are created empty for each comparison and read only by the scheduler task.
         */
        private ConcurrentMap<String, Object> newDataIds = new ConcurrentHashMap<>();
        private ConcurrentMap<String, Object> deletedDataIds = new ConcurrentHashMap<>();

        public ConcurrentMap<String, Object> getNewDataIds() {
            return newDataIds;
        }

        public ConcurrentMap<String, Object> getDeletedDataIds() {
            return deletedDataIds;
        }

        @Override
        public String toString() {
            return "DiffDataIds{" +
                    "newDataIds=" + newDataIds +
                    ", deletedDataIds=" + deletedDataIds +
                    '}';
        }
    }

    /**
     * Compares the CommonConstants subscriptions with commonListenedDynamicAppIdMap in three
     * passes. Example: subscriptions {A, B} and listened {B, C}. Pass one gives new {A, B}. Pass
     * two moves B and C out of new and into deleted, giving new {A} and deleted {B, C}. Pass three
     * removes every subscribed id from deleted, leaving deleted {C}.
     */
    private DiffDataIds syncDiffAppIds() {
        DiffDataIds commonIds = new DiffDataIds();
        for (Map.Entry<String, Long> entry : CommonConstants.getSubscribeAppEntrySet()) {
            // The entry value is a timestamp in milliseconds. An entry older than two days is
            // removed from the subscriptions and left out of newDataIds, so pass three then lets
            // its listener be deleted.
            if (System.currentTimeMillis() - entry.getValue() > COMMON_APP_EXPIRE_TWO_DAY) {
                CommonConstants.removeSubscribeAppIds(entry.getKey());
                continue;
            }
            commonIds.newDataIds.put(entry.getKey(), OBJECT);
        }

        // 对比得到新增的dataid
        for (String appId : commonListenedDynamicAppIdMap.keySet()) {
            // Anything already listened to is not new, and becomes a deletion candidate until pass
            // three clears it.
            commonIds.newDataIds.remove(appId);
            commonIds.deletedDataIds.put(appId, OBJECT);
        }
        // 遍历订阅的APPID，和已经监听的appid比较，得到已经被删除的subscribed appid.
        for (String appId : CommonConstants.getAllSubscribeAppIds()) {
            // Reads the subscriptions again after the expiry pass, so an app id removed for expiry
            // above is not cleared from deletedDataIds.
            commonIds.deletedDataIds.remove(appId);
        }
        return commonIds;
    }


    /**
     * Runs the same three-pass comparison as syncDiffAppIds, using CanaryConstants subscriptions
     * and already_listened_dynamic_appId_Map. The final pass clears deletions using the ids
     * returned by CanaryConstants.getAllAppIds().
     */
    private DiffDataIds calculateDiffAppIds() {
        DiffDataIds diffAppIds = new DiffDataIds();
        // Entries older than COMMON_APP_EXPIRE_TWO_DAY are removed from CanaryConstants and
        // skipped, as in syncDiffAppIds.
        for (Map.Entry<String, Long> entry : CanaryConstants.getSubscribeAppEntrySet()) {
            if (System.currentTimeMillis() - entry.getValue() > COMMON_APP_EXPIRE_TWO_DAY) {
                CanaryConstants.removeSubscribeAppIds(entry.getKey());
                continue;
            }
            diffAppIds.newDataIds.put(entry.getKey(), OBJECT);
        }

        // 对比得到新增的dataid
        for (String appId : already_listened_dynamic_appId_Map.keySet()) {
            // Removing listened ids here leaves newDataIds holding only ids that are subscribed
            // and have no listener yet.
            diffAppIds.newDataIds.remove(appId);
            diffAppIds.deletedDataIds.put(appId, OBJECT);
        }
        // 遍历订阅的APPID，和已经监听的appid比较，得到已经被删除的subscribed appid.
        for (String appId : CanaryConstants.getAllAppIds()) {
            // Any id still present after this loop has a listener but is no longer returned by
            // getAllAppIds, so its listener is removed.
            diffAppIds.deletedDataIds.remove(appId);
        }
        return diffAppIds;
    }

    /**
     * Turns the main document into Properties and gives the same object and the shared context to
     * every registered change listener in list order. Empty input, a null parse result and
     * exceptions from any listener are all logged and swallowed, so one bad push cannot break the
     * caller.
     */
    private void dealConfigInfo(String configInfo) {
        try {
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            Properties properties = configInfoToProperties(configInfo);
            if (properties != null) {
                // If one listener throws, the listeners after it are skipped for this document.
                for (MicroServiceACMChangeListener listener : listeners) {
                    listener.action(properties, this.context);
                }
                LOGGER.warn("[MicroServiceACM] succeeded processing received config:{}", configInfo);
            } else {
                LOGGER.warn("[MicroServiceACM] failed processing received config, properties is null.");
            }
        } catch (Exception e) {
            LOGGER.warn("[MicroServiceACM] failed processing received config! err message {}", e.getMessage());
        }
    }

    /**
     * Stopping does nothing. Registered Nacos listeners and the scheduled task are left running.
     */
    @Override
    public void stop() {
    }

    /**
     * Parses the JSON and passes its "profiler" object, with the key prefix "profiler", to
     * DiamondListener.recursiveResolve, which fills a String map. The map is then copied into
     * Properties. Any exception in this chain makes the method return null, and dealConfigInfo
     * logs that case.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    private Properties configInfoToProperties(String configInfo) {
        try {
            JSONObject object = JSON.parseObject(configInfo);
            Map<String, String> newConfig = new HashMap<String, String>();
            // Only the "profiler" object of the document is used. Other top-level keys are
            // ignored.
            DiamondListener.recursiveResolve("profiler", object.getJSONObject("profiler"), newConfig);
            return mapToProperties(newConfig);
        } catch (Exception e) {
            LOGGER.warn("reload catch exception. err message {}", e.getMessage());
        }
        return null;
    }

    /**
     * Copies every entry. Properties extends Hashtable, so a null value makes setProperty throw,
     * and configInfoToProperties turns that into a null result.
     */
    private Properties mapToProperties(Map<String, String> map) {
        Properties properties = new Properties();
        for (String key : map.keySet()) {
            String value = map.get(key);
            properties.setProperty(key, value);
        }
        return properties;
    }

    /**
     * Registers the listener first, then reads the current content with a 1000 ms timeout and
     * hands it straight to the same listener. Every listener therefore starts from the current
     * state rather than waiting for the next change, and because registration comes first, a
     * change published during the read is still delivered. An exception from either call reaches
     * the caller, and after a failed read the listener is still registered.
     */
    private void addListenerAndGetConfig(final ConfigService configService, final String dataId, final String groupId,
                                         final Listener listener)
            throws NacosException {
        configService.addListener(dataId, groupId, listener);
        String content = configService.getConfig(dataId, groupId, 1000);
        // The content can be null or empty when the dataId has nothing published. Each listener
        // checks for that itself before parsing.
        listener.receiveConfigInfo(content);
    }

    /**
     * Appends to the Properties listener list, so new listeners get later pushes of the main
     * document. They do not get pushes that have already happened. When the constructor did not
     * create the list, the call only logs the failure.
     */
    @Override
    public void addListener(MicroServiceACMChangeListener listener) {
        if (null != listeners) {
            listeners.add(listener);
            LOGGER.warn("add MicroServiceACMChangeListener " + listener);
        } else {
            LOGGER.warn("add MicroServiceACMChangeListener  fail, config {}", config);
        }
    }

    /**
     * Handles the common rule document of one subscribed app id. The app id inside the payload,
     * not the dataId, selects which timeout settings TimeoutConfigSyncUtil.sync updates.
     */
    class CommonRuleListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(final String configInfo) {
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            LOGGER.warn("micro service common rule changed, {}", configInfo);
            try {
                CommonRuleConfig commonRuleConfig = JSON.parseObject(configInfo, CommonRuleConfig.class);
                String appId = commonRuleConfig.getAppId();
                TimeoutConfigSyncUtil.sync(appId, commonRuleConfig.getTimeout());
            } catch (Throwable t) {
                LOGGER.error("common rule parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Handles the gray rule document of one app id. An emptyRule flag removes that app id's Dubbo
     * argument rules and REST rules. Otherwise the "dubbo" and "springcloud" lists each replace
     * that app id's stored list. A key that is absent leaves its stored list unchanged.
     */
    class CanaryRuleListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service gray rule changed, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                JSONObject jsonObject = JSON.parseObject(configInfo);
                // emptyRule is read only when the key is present. The rules cleared are those of
                // the payload's appId field.
                if (jsonObject.containsKey("emptyRule") && jsonObject.getBoolean("emptyRule")) {
                    // clear rules of this appId
                    CanaryConstants.ARGUMENT_RULES.remove(jsonObject.getString("appId"));
                    CanaryConstants.REST_RULES.remove(jsonObject.getString("appId"));
                } else {
                    // parse dubbo rules and spring cloud rules
                    if (jsonObject.containsKey("dubbo")) {
                        // The appId of the first rule decides where the whole list is stored, so
                        // every rule in one payload is filed under that app id.
                        List<ArgumentRule> rules = jsonObject.getObject("dubbo", new TypeReference<List<ArgumentRule>>() {
                        });
                        if (!CollectionUtils.isEmpty(rules)) {
                            String appId = rules.get(0).getAppId();
                            // After the remove, get returns null, so a fresh list is always put
                            // and filled. The old rules are replaced rather than merged.
                            CanaryConstants.ARGUMENT_RULES.remove(appId);
                            if (CollectionUtils.isEmpty(CanaryConstants.ARGUMENT_RULES.get(appId))) {
                                CanaryConstants.ARGUMENT_RULES.put(appId, new ArrayList<ArgumentRule>());
                            }
                            CanaryConstants.ARGUMENT_RULES.get(appId).addAll(rules);
                        }
                    }
                    if (jsonObject.containsKey("springcloud")) {
                        List<RestRule> rules = jsonObject.getObject("springcloud", new TypeReference<List<RestRule>>() {
                        });
                        if (!CollectionUtils.isEmpty(rules)) {
                            String appId = rules.get(0).getAppId();
                            CanaryConstants.REST_RULES.remove(appId);
                            if (CollectionUtils.isEmpty(CanaryConstants.REST_RULES.get(appId))) {
                                CanaryConstants.REST_RULES.put(appId, new ArrayList<RestRule>());
                            }
                            CanaryConstants.REST_RULES.get(appId).addAll(rules);
                        }
                    }
                }
            } catch (Throwable t) {
                LOGGER.error("Canary rule parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Keeps exactly one lossless-online rule. A payload without "rules" sets it to null. A parse
     * error leaves the previous rule in place.
     */
    class LosslessRuleListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(final String configInfo) {
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            LOGGER.warn("micro service lossless online rule changed, {}", configInfo);
            try {
                JSONObject jsonObject = JSON.parseObject(configInfo);
                if (jsonObject.containsKey("rules")) {
                    LossLessRule rule = jsonObject.getObject("rules", new TypeReference<LossLessRule>() {});
                    LosslessRuleConstants.LOSS_LESS_RULE = rule;
                } else {
                    LosslessRuleConstants.LOSS_LESS_RULE = null;
                }
            } catch (Throwable t) {
                LOGGER.error("Lossless online rule parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Replaces MOCK_RULES as a whole. emptyRule true installs an empty list, but only when the
     * current list is not already empty. A "rules" array becomes the new list. A payload with
     * neither key changes nothing.
     */
    class MockRuleListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(final String configInfo) {
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            LOGGER.warn("micro service mock rule changed, {}", configInfo);
            try {
                JSONObject jsonObject = JSON.parseObject(configInfo);
                if (jsonObject.containsKey("emptyRule") && jsonObject.getBoolean("emptyRule")) {
                    // When the list is already empty it is not replaced.
                    if (!MockRuleConstants.MOCK_RULES.isEmpty()) {
                        MockRuleConstants.MOCK_RULES = Collections.emptyList();
                    }
                } else if (jsonObject.containsKey("rules")) {
                    List<MseMockRule> rules = jsonObject.getObject("rules", new TypeReference<ArrayList<MseMockRule>>() {});
                    MockRuleConstants.MOCK_RULES = rules;
                }
            } catch (Throwable t) {
                LOGGER.error("Mock rule parse error: " + t.getMessage(), t);
            }
        }
    }

    // 测试流量Mock
    class TestMockRuleListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(final String configInfo) {
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            LOGGER.warn("micro service mock rule changed, {}", configInfo);
            try {
                // Applies the same rules as MockRuleListener, but to TEST_MOCK_RULES, which is fed
                // by the separate "micro.service.test.mock" dataId.
                JSONObject jsonObject = JSON.parseObject(configInfo);
                if (jsonObject.containsKey("emptyRule") && jsonObject.getBoolean("emptyRule")) {
                    if (!MockRuleConstants.TEST_MOCK_RULES.isEmpty()) {
                        MockRuleConstants.TEST_MOCK_RULES = Collections.emptyList();
                    }
                } else if (jsonObject.containsKey("rules")) {
                    List<MseMockRule> rules = jsonObject.getObject("rules", new TypeReference<ArrayList<MseMockRule>>() {
                    });
                    MockRuleConstants.TEST_MOCK_RULES = rules;
                }
            } catch (Throwable t) {
                LOGGER.error("Test mock rule parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Serves both auth dataIds. The payload's protocol field, not the dataId, selects the Dubbo or
     * Spring Cloud rule holder. Any other protocol value is ignored.
     */
    class AuthRuleListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service auth rule changed, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                MseServiceAuth mseServiceAuth = JSON.parseObject(configInfo, MseServiceAuth.class);
                if ("DUBBO".equals(mseServiceAuth.getProtocol())) {
                    AuthConstants.dubboApplicationRule.updateRule(mseServiceAuth);
                } else if ("SPRING_CLOUD".equals(mseServiceAuth.getProtocol())) {
                    AuthConstants.scApplicationRule.updateRule(mseServiceAuth);
                }
            } catch (Throwable t) {
                LOGGER.error("Canary rule parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * The payload is a JSON array of outlier instructions, and the whole parsed list goes to
     * OutlierInstructionCenter.update at once.
     */
    class OutlierInstructionListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service outlier instruction received, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                List<OutlierInstruction> outlierInstructions = JSONArray.parseArray(configInfo, OutlierInstruction.class);
                OutlierInstructionCenter.update(outlierInstructions);
            } catch (Throwable t) {
                LOGGER.error("Outlier instruction parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Parses the graceful shutdown document into a ShutDownConfig and passes it to
     * ShutDownContext.updateConfig. A parse error leaves the previous config in place.
     */
    class GraceFulShutDownConfigListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service shutdown config received, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                ShutDownConfig shutDownConfig = JSON.parseObject(configInfo, ShutDownConfig.class);
                ShutDownContext.updateConfig(shutDownConfig);
            } catch (Throwable t) {
                LOGGER.error("shutdown config parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * The payload is a JSON array that replaces DYNAMIC_ROUTER_ENVS as a whole.
     * SwimmingGroupListener reads this list when it decides the tag trace flag.
     */
    class TagRouterEnvRuleListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service dynamic route rule changed, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                List<DynamicRouterEnv> envs = JSON.parseArray(configInfo, DynamicRouterEnv.class);
                CanaryConstants.DYNAMIC_ROUTER_ENVS = envs;
            } catch (Throwable t) {
                LOGGER.error("DynamicRouter Env parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * An emptyRule flag set to true installs a new empty HTTP_RULES list. Otherwise the "rules"
     * array replaces the list as a whole.
     */
    class RouteHttpRuleListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service route http rule changed, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                JSONObject jsonObject = JSON.parseObject(configInfo);
                if (jsonObject.containsKey("emptyRule") && jsonObject.getBoolean("emptyRule")) {
                    CanaryConstants.HTTP_RULES = new ArrayList<>();
                } else {
                    List<RestRule> rules = jsonObject.getObject("rules", new TypeReference<List<RestRule>>() {

                    });
                    CanaryConstants.HTTP_RULES = rules;
                }
            } catch (Throwable t) {
                LOGGER.error("RouteHttpRuleListener parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Each payload is a complete DegradeContext. Setting it replaces the previous one, so
     * whichever of the three degrade documents arrived last is what DegradeCenter.invoke applies.
     */
    class DegradeListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        /**
         * synchronized keeps the set-then-invoke pair from interleaving when the shared instance
         * is called for more than one of its dataIds.
         */
        @Override
        public synchronized void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service demotion rule changed, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                DegradeContext degradeContext = JSON.parseObject(configInfo, DegradeContext.class);
                DegradeCenter.setDegradeContext(degradeContext);
                DegradeCenter.invoke();
            } catch (Throwable t) {
                LOGGER.error("Degrade rule parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * The payload is a JSON array of strings that becomes the new set of excluded RocketMQ
     * consumer tags. A blank payload clears the set.
     */
    static class MQGrayRuleListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service mq gray rule changed, {}", configInfo);
            if (!StringUtils.isBlank(configInfo)) {
                CanaryConstants.ROCKET_MQ_CONSUMER_EXCLUDED_TAGS = new HashSet<>(JSON.parseArray(configInfo, String.class));
            } else {
                CanaryConstants.ROCKET_MQ_CONSUMER_EXCLUDED_TAGS = new HashSet<>();
            }
            // The change flag is raised after every call, including calls that cleared the set.
            CanaryConstants.ROCKET_MQ_EXCLUDED_TAG_CHANGE_FLAG = true;
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true", ignoring case. Only that value turns MQ
     * routing on; any other value leaves the current setting as it is.
     */
    class MessageQueueRouteSwitchListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public synchronized void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service queue route switch changed, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                boolean queueRouteSwitch = Boolean.parseBoolean(configInfo);
                if (queueRouteSwitch) {
                    MicroServiceCommonUtil.setAppMqEnable(true);
                }
            } catch (Throwable t) {
                LOGGER.error("micro service queue route switch parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Parses the account document for the license key into an MscAccount and stores it through
     * MicroServiceCommonUtil.setMscAccount, replacing the previous account.
     */
    class UserAccountListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public synchronized void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service user account changed, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                MscAccount mscAccount = JSON.parseObject(configInfo, MscAccount.class);
                MicroServiceCommonUtil.setMscAccount(mscAccount);
            } catch (Throwable t) {
                LOGGER.error("user account parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Parses a DynamicStatus from the payload and runs DynamicExecute.execute on it. The
     * tag-change branch in the scheduler task does the same with a status of "-1".
     */
    class DynamicStatusListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public synchronized void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service dynamic status changed, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                DynamicStatus dynamicStatus = JSON.parseObject(configInfo, DynamicStatus.class);
                DynamicExecute.execute(dynamicStatus);
            } catch (Throwable t) {
                LOGGER.error("dynamic status parse error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Any payload other than "true" (ignoring case) turns Dubbo trace enhancement off.
     */
    class DubboTraceEnhanceListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public synchronized void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service dubbo trace enhance changed, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                MicroServiceConfig.setMseDubboTraceEnbale(Boolean.parseBoolean(configInfo));
            } catch (Throwable t) {
                LOGGER.error("micro service dubbo trace enhance error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Stores the swimming tag list, then turns tag tracing on only when the tag of the first
     * parsed router env is in that list. Example: with the tags ["blue"] and a first env tagged
     * "blue", tracing is turned on; with a first env tagged "green", it is turned off.
     */
    class SwimmingGroupListener implements Listener {
        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public synchronized void receiveConfigInfo(final String configInfo) {
            LOGGER.warn("micro service swimming rule changed, {}", configInfo);
            if (StringUtils.isEmpty(configInfo)) {
                return;
            }
            try {
                MicroServiceConfig.setSwimmingTagList(JSONArray.parseArray(configInfo, String.class));
                List<String> swimmingTagList = MicroServiceConfig.getSwimmingTagList();
                // The router envs come from TagRouterEnvRuleListener. When none are present, the
                // method returns before touching the trace flag, which then keeps its previous
                // value.
                List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
                if (envs == null || envs.size() < 1) {
                    return;
                }
                // Only the first env is compared against the swimming tag list.
                String grayEnv = envs.get(0).getTag();
                if (swimmingTagList.contains(grayEnv)){
                    MicroServiceConfig.setMseTagTraceEnable(true);
                } else {
                    MicroServiceConfig.setMseTagTraceEnable(false);
                }
                LOGGER.error("micro service swimming result set MseTagTraceEnable: " + MicroServiceConfig.isMseTagTraceEnable());
            } catch (Throwable t) {
                LOGGER.error("micro service swimming rule error: " + t.getMessage(), t);
            }
        }
    }

}

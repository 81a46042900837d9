/*
 * Keeps the profiler's settings in step with a remote configuration service reached through
 * NacosConfigFactory. The constructor creates that service and, when the config is a
 * DiamondProfilerConfig, registers property listeners, fetches the trace, pv-gray, scenario-rule
 * and custom-tag configs once, and adds the heap-dump and global listeners. start() fetches the
 * trace config again and registers the lasting listeners. Each callback feeds reload,
 * reloadPvTracingGrayProperties, reloadScenarioRuleConfig or reloadCustomTagCfg, which pass dotted
 * keys to refreshDynamicConfig. Dump and upload work runs on two single-thread daemon executors;
 * setInjector must precede start() and setEnhancedDataSender the first upload order.
 */
package com.navercorp.pinpoint.profiler.arms.config;

import com.alibaba.apm.arms.logger.LogUploadConfigListener;
import com.alibaba.apm.arms.logger.LoggerObserverLifecycle;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.middleware.tracing.config.DefaultPvConfigProcess;
import com.alibaba.middleware.tracing.config.bean.GrayConfigOpt;
import com.alibaba.nacos.api.config.listener.Listener;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.navercorp.pinpoint.bootstrap.AgentOption;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.DiamondConfigGetter;
import com.navercorp.pinpoint.bootstrap.config.DiamondProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.GlobalProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.listener.AgentWhitelistListener;
import com.navercorp.pinpoint.bootstrap.config.listener.ArmsLoggerListener;
import com.navercorp.pinpoint.bootstrap.config.listener.ExceptionStackLengthListener;
import com.navercorp.pinpoint.bootstrap.config.listener.HttpStatusErrorListener;
import com.navercorp.pinpoint.bootstrap.config.listener.NetworkEndpointListener;
import com.navercorp.pinpoint.bootstrap.config.listener.OpenTracingListener;
import com.navercorp.pinpoint.bootstrap.config.listener.PVGrayDiamondChangeListener;
import com.navercorp.pinpoint.bootstrap.config.listener.QuantileEnableListener;
import com.navercorp.pinpoint.bootstrap.config.listener.RaspListener;
import com.navercorp.pinpoint.bootstrap.config.listener.RawSqlListener;
import com.navercorp.pinpoint.bootstrap.config.listener.SpringUrlConvergeListener;
import com.navercorp.pinpoint.bootstrap.config.listener.StackCompressListener;
import com.navercorp.pinpoint.common.arms.eagleeye.EagleEyeCoreUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.profiler.arms.dumplog.DumpConfig;
import com.navercorp.pinpoint.profiler.arms.dumplog.DumpTask;
import com.navercorp.pinpoint.profiler.arms.dumplog.IntactDumpOrder;
import com.navercorp.pinpoint.profiler.arthas.ArthasProfilerConfigItem;
import com.navercorp.pinpoint.profiler.arthas.ArthasProfilerFileUploadTask;
import com.navercorp.pinpoint.profiler.dump.IntactHeapDumpTask;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.taobao.middleware.logger.support.LogLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Per-instance state covers executors, region and upload history, while the flag that limits the
 * global listener to one registration lives in GlobalProfilerConfig and so is shared by every
 * instance.
 */
public class DiamondListener implements ConfigListener {
    /**
     * The logger is keyed by DefaultProfilerConfig's class name, so these messages go out under
     * that logger rather than one named for this class.
     */
    private static final PLogger logger = PLoggerFactory.getLogger(DefaultProfilerConfig.class.getName());
    /**
     * Appended to regionId to form the group of the pv-tracing gray switch; a region "r1" gives
     * group "r1-pv-tracing-gray".
     */
    private static final String PV_TRACING_FIX_GRAY = "-pv-tracing-gray";
    /**
     * Joins parent and child keys in recursiveResolve, so nested JSON objects become dotted
     * property names.
     */
    private static final String SPLITTER = ".";

    /**
     * A single daemon worker runs heap dumps and DumpTasks one after another, off the config
     * client's callback thread, and does not keep the JVM alive.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("AgentDumpTask");
            return thread;
        }
    });

    //used for arthas profiler upload
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(
            1, new ThreadFactory() {
                // This daemon thread backs the scheduler that delays each
                // ArthasProfilerFileUploadTask by the interval its order carries.
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    thread.setName("AgentProcessProfilerTask");
                    return thread;
                }
            });


    /**
     * Group used for most lookups. It is assigned only for a DiamondProfilerConfig, so otherwise
     * it stays null and the config getter and the upload listener pass null as the group.
     */
    private String regionId;
    /**
     * Holds the injected config; in the Diamond branch it is reassigned to the same object after
     * the cast.
     */
    private ProfilerConfig config;
    private AgentOption agentOption;

    private Map<String, Object> context;

    private EnhancedDataSender enhancedDataSender;

    private Injector injector;

    /**
     * Profiler file names already accepted for upload, used to drop repeated orders. It is read
     * and changed only inside the upload callback's synchronized block and is trimmed once it
     * passes 1000 entries.
     */
    private List<String> processedProfilerResultUploadTasks = new LinkedList<String>();

    /**
     * Guice builds this with the shared config and agent options. The tenant namespace, empty by
     * default, is read first because every later getConfig and addListener call goes through the
     * service that NacosConfigFactory creates here.
     */
    @Inject
    public DiamondListener(ProfilerConfig config, AgentOption agentOption) {
        String ns = config.readString("profiler.acm.tenant", "");
        NacosConfigFactory.initArmsConfigService(config, ns);
        this.config = config;
        this.agentOption = agentOption;
        GlobalProfilerConfig.reload(null);
        // Diamond初始化并且注册Listener去接收配置
        if (config instanceof DiamondProfilerConfig) {
            DiamondProfilerConfig diamondProfilerConfig = (DiamondProfilerConfig) config;
            this.config = diamondProfilerConfig;

            regionId = diamondProfilerConfig.getRegionId();
            // Property listeners are added before the initial reload below, so any change notice
            // that the reload sends reaches them.
            initListeners();

            context = new HashMap<String, Object>();
            try {
                LogLog.setQuietMode(true);
                long start = System.currentTimeMillis();
                // The data id replaces each '@' in the app id with '-'; an app id "a@b" gives
                // "arms.trace.a-b".
                String dataId = String.format("arms.trace.%s", ArmsApmConstants.appId.replace("@", "-"));
                // Blocks up to 2000 ms. A null or empty answer only logs, leaving the config as it
                // was until start() or a pushed change supplies values.
                String configInfo = NacosConfigFactory.getArmsConfigService().getConfig(dataId, regionId, 2000L);
                if (!StringUtils.isEmpty(configInfo)) {
                    logger.warn("Diamond Init Config: {}", configInfo);
                    reload(diamondProfilerConfig, configInfo);
                } else {
                    logger.warn("Diamond Init Config is empty with timeout 2s");
                }
                long end = System.currentTimeMillis();
                logger.warn("DiamondListener init success. cost:" + (end - start) + "ms.{}");
            } catch (Throwable e) {
                logger.warn("DiamondListener init faild.", e);
            }

            // 新增pv 配置监听
            diamondProfilerConfig.addPVGrayListener(new TracePointConfigListener());

            // 获取与应用appid同名、同region、且group为region-pv-tracing-gray 的 pv追踪点灰度开关
            try {
                String dataId = String.format("arms.trace.%s", ArmsApmConstants.appId.replace("@", "-"));
                // Same data id as the trace config but in the gray group. The answer is passed on
                // even when empty, so a missing switch leaves the gray map empty.
                String configInfo = NacosConfigFactory.getArmsConfigService().getConfig(dataId, regionId + PV_TRACING_FIX_GRAY, 2000L);
                logger.warn("PV-Tracing Gray config is :" + configInfo);
                reloadPvTracingGrayProperties(diamondProfilerConfig, configInfo);
                logger.warn("PV-Tracing Gray DiamondListener init success and dataId is:" + dataId + ",and group is:" + regionId
                        + PV_TRACING_FIX_GRAY);
            } catch (Exception e) {
                logger.warn(" PV-Tracing Gray DiamondListener init faild.", e);
            }

            //增加Scenario监听
            try {
                // Scenario rules live under "<app>.eagleeye.rules" in the fixed group
                // "eagleeye-config"; for app id "a@b" the data id is "a-b.eagleeye.rules".
                String dataId = String.format("%s.eagleeye.rules", ArmsApmConstants.appId.replace("@", "-"));
                String groupId = "eagleeye-config";
                String configInfo = NacosConfigFactory.getArmsConfigService().getConfig(dataId, groupId, 2000L);
                if (!StringUtils.isEmpty(configInfo)) {
                    reloadScenarioRuleConfig(diamondProfilerConfig, configInfo);
                }
                logger.warn("Scenario DiamondListener init success. with dataId={} and groupId={}, content={}", dataId, groupId, configInfo);
            } catch (Throwable e) {
                logger.warn("Scenario DiamondListener init failed", e);
            }

            //增加自定义标签开关
            try {
                // The custom-tag switch uses a fixed data id and group shared by all apps; an
                // empty answer is skipped so nothing is stored.
                String dataId = "custom.tag.enable";
                String groupId = "global-config";
                String configInfo = NacosConfigFactory.getArmsConfigService().getConfig(dataId, groupId, 2000L);
                if (!StringUtils.isEmpty(configInfo)) {
                    reloadCustomTagCfg(diamondProfilerConfig, configInfo);
                }
                logger.warn("CustomTag DiamondListener init success. with dataId={} and groupId={}, content={}", dataId, groupId, configInfo);
            } catch (Throwable e) {
                logger.warn("CustomTag DiamondListener init failed", e);
            }

            //heapdump
            String dataId = String.format("arms.intactheap.%s", ArmsApmConstants.appId.replace("@", "-"));
            // Heap-dump orders arrive as a JSON array on "arms.intactheap.<app>" in the region
            // group, and only a push acts on them; no initial fetch is made.
            logger.warn("intact heapdump dataid:" + dataId);
            try {
                NacosConfigFactory.getArmsConfigService().addListener(dataId, regionId, new Listener() {

                    // Returning null leaves the callback on the config client's own notification
                    // thread, which is why dumps and uploads are handed to the executors.
                    public Executor getExecutor() {
                        return null;
                    }

                    @Override
                    public void receiveConfigInfo(String configInfo) {

                        logger.warn("[Diamond] received intactheap config:{}", configInfo);
                        if (StringUtils.isEmpty(configInfo)) {
                            return;
                        }

                        try {
                            // Each element maps to an IntactDumpOrder; a payload that is not a
                            // JSON array throws and the catch below ends handling of this message.
                            List<IntactDumpOrder> dumpOrders = JSON.parseArray(configInfo, IntactDumpOrder.class);
                            for (IntactDumpOrder intactDumpOrder : dumpOrders) {
                                if (dumpOrders != null && intactDumpOrder.getIp().equalsIgnoreCase(EagleEyeCoreUtils.getLocalAddress())) {
                                    long currentTimestamp = System.currentTimeMillis();
                                    // Orders older than 60 s are ignored so a stale command is not
                                    // replayed; an order stamped 70 000 ms ago is logged and
                                    // skipped, one 30 000 ms old runs.
                                    if (currentTimestamp - intactDumpOrder.getTimestamp() < 60000) {
                                        IntactHeapDumpTask task = new IntactHeapDumpTask(ArmsApmConstants.appId.replace("@", "-"), intactDumpOrder.getDumpId(),
                                                intactDumpOrder.getRegionId(), intactDumpOrder.getBucketName(), intactDumpOrder.getOssPath(),
                                                intactDumpOrder.getAk(), intactDumpOrder.getSk(), intactDumpOrder.getToken());
                                        executorService.submit(task);
                                        // Returning after the first submission means one message
                                        // starts at most one heap dump, even if it holds several
                                        // matching orders.
                                        return;
                                    } else {
                                        logger.warn("Receive dump cmd, timestamp is {}, timeout.", intactDumpOrder.getTimestamp());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.warn("[Diamond] failed processing received config!", e);
                            return;
                        }
                    }
                });
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            // Registers the user-wide global listener; outside the Diamond branch it is never
            // called here.
            addGlobalConfigListener(ArmsApmConstants.userId);
        }

        // Installed for every config type. The anonymous getter reads the regionId field at call
        // time and uses it as the group for each lookup it serves.
        DiamondConfigGetter.setGetter(new DiamondConfigGetter.Getter() {
            @Override
            public String getConfig(String dataId, long timeoutMS) throws Exception {
                return NacosConfigFactory.getArmsConfigService().getConfig(dataId, regionId, timeoutMS);
            }
        });

    }

    @Override
    public void addGlobalConfigListener(String userId) {
        try {
            // GlobalProfilerConfig.isDiamondConnected()保证全局监听只注册一次
            if (!GlobalProfilerConfig.isDiamondConnected() && !StringUtils.isEmpty(userId)) {
                // A user id "u1" gives data id "arms.trace.u1.global", looked up in
                // ArmsApmConstants.regionId rather than the regionId field.
                String dataId = String.format("arms.trace.%s.global", userId);
                NacosConfigFactory.getArmsConfigService().addListener(dataId, ArmsApmConstants.regionId, new Listener() {

                    public Executor getExecutor() {
                        return null;
                    }

                    @Override
                    public void receiveConfigInfo(String configInfo) {
                        logger.warn("[Diamond] received global config:{}", configInfo);

                        // An empty push is ignored, so the last global config stays in force.
                        if (StringUtils.isEmpty(configInfo)) {
                            return;
                        }
                        GlobalProfilerConfig.reload(configInfo);
                    }
                });
                GlobalProfilerConfig.setDiamondConnected(true);
                logger.warn("[Diamond] agent add global listener success.");
                // 注册后立刻获取一次
                String configInfo = NacosConfigFactory.getArmsConfigService().getConfig(dataId, ArmsApmConstants.regionId, 2000L);
                logger.warn("[Diamond] agent init global listener success.{}", configInfo);
                GlobalProfilerConfig.reload(configInfo);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Flattens a JSON tree into dotted keys in the given map. With prefix "profiler",
     * {"jdbc":{"tracesqlraw":false}} yields "profiler.jdbc.tracesqlraw" = "false". Null values are
     * skipped, arrays are stored as their JSON text, and a key met again overwrites the earlier
     * value.
     */
    public static void recursiveResolve(String prefix, JSONObject object, Map<String, String> set) {
        Iterator<String> iterator = object.keySet().iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            Object value = object.get(name);
            if (value != null) {
                if (value instanceof JSONObject) {
                    recursiveResolve(prefix + SPLITTER + name, (JSONObject) value, set);
                } else {
                    set.put(prefix + SPLITTER + name, value.toString());
                }
            }
        }
    }
    
    /**
     * Stand-alone demonstration: flattens a sample payload under prefix "arms" and parses the
     * sampling strategy array back from its stored text, showing that arrays survive
     * recursiveResolve as JSON strings.
     */
    public static void main(String[] args) {
    	String str = "{\"profiler\":{\"saveBulkVisibile\":false,\"saveBulkBtn\":false,\"rxjava\":{\"enable\":true},\"hystrix\":{\"enable\":true},\"googlehttpclient\":{\"enable\":true},\"hsf\":{\"enable\":true},\"httpclient3\":{\"enable\":true},\"jdbc\":{\"tracesqlbindvalue\":false,\"tracesqlraw\":false},\"httpclient4\":{\"enable\":true},\"jdkhttp\":{\"enable\":true},\"jetty\":{\"enable\":true},\"mybatis\":{\"enable\":true},\"mysql\":{\"enable\":true},\"okhttp\":{\"enable\":true},\"oracle\":{\"enable\":true},\"postgresql\":{\"enable\":true},\"spanV3\":{\"enable\":true},\"redis\":{\"enable\":true},\"spring\":{\"enable\":true,\"async\":{\"executor\":{\"class\":{\"names\":\"\"}},\"task\":{\"class\":{\"names\":\"\"}}}},\"springboot\":{\"enable\":true},\"tomcat\":{\"enable\":true},\"quantile\":{\"enable\":false},\"mongodb\":{\"enable\":true},\"lettuce\":{\"enable\":true},\"grpc\":{\"enable\":true},\"thrift\":{\"enable\":true},\"AIAlert\":{\"enable\":true},\"error\":{\"skip\":\"\"},\"sampling\":{\"enable\":true,\"rate\":1,\"deadline\":1626423453925,\"samplingStrategy\":[{\"name\":\"__all_default__\",\"value\":\"1/60\",\"type\":\"throttling\",\"enable \":true,\"free\":true},{\"name\":\"__all_default__\",\"value\":\"10/1\",\"type\":\"throttling\",\"enable \":true,\"free\":false}]},\"selectPlugins\":22,\"threadpoolmonitor\":{\"enable\":true},\"enable\":true,\"compress\":{\"enable\":false},\"agent\":{\"logger\":{\"level\":\"WARN\"}},\"thresholds\":{\"apdex\":500,\"sql\":500,\"interface\":500,\"limit\":100},\"defined\":{\"excludeurl\":\"/**/*.jpg,/**/*.png,/**/*.js,/**/*.jpeg\"},\"callstack\":{\"maxLength\":128},\"callsql\":{\"maxLength\":1024},\"exception\":{\"whitelist\":\"\",\"stacktrace\":2},\"tprof\":{\"enableThreadProfiler\":true,\"threadProfilerSlowInteractionRt\":2000,\"enableThreadStackRecorder\":false},\"mprof\":{\"isEnableLeakDump\":false},\"logging\":{\"enable\":false},\"convergence\":{\"enable\":true,\"minServerSize\":1000,\"pattern\":\"\",\"excludes\":\"\"},\"isSaveBulkConfig\":false,\"param\":{\"maxLength\":512},\"dubbo\":{\"enable\":true,\"isOutlierEnabled\":true,\"shouldCountBizError\":true,\"timeWindowInSeconds\":10,\"requestThreshold\":10,\"errorRateThreshold\":0.5,\"maxIsolationRate\":1,\"isolationTime\":60000,\"maxIsolationTimeMultiple\":20},\"springCloud\":{\"enable\":false,\"isOutlierEnabled\":true,\"shouldCountBizError\":true,\"timeWindowInSeconds\":10,\"requestThreshold\":10,\"errorRateThreshold\":0.5,\"maxIsolationRate\":1,\"isolationTime\":60000,\"maxIsolationTimeMultiple\":20},\"rabbitmq\":{\"client\":{\"consumer\":{\"classes\":\"\"}}},\"scenario\":{\"enable\":false,\"http\":{\"encoding\":\"UTF-8\"}},\"zipkin\":{\"enable\":true},\"jaeger\":{\"enable\":true},\"appListForSelect\":[],\"thread\":{\"match\":{\"package\":\"\"}},\"arthas\":{\"enable\":false,\"enableIps\":\"\"},\"alibabacloud\":{\"metaserver\":{\"address\":\"100.100.100.200\"}}}}";
    	Map<String, String> set = new HashMap<String, String>();
        DiamondListener.recursiveResolve("arms", JSON.parseObject(str), set);
        JSONArray ja = JSONArray.parseArray(set.get("arms.profiler.sampling.samplingStrategy"));
        for (int i=0; i < ja.size(); i++) {
        	System.out.println(ja.getJSONObject(i));
        }
	}

	/**
	 * Each upload task built in the upload callback receives the sender held here at that moment,
	 * so it must be set before the first upload order arrives.
	 */
	public void setEnhancedDataSender(EnhancedDataSender enhancedDataSender) {
        this.enhancedDataSender = enhancedDataSender;
    }

    /**
     * Read only in start(), where a null injector skips the log upload listener.
     */
    public void setInjector(Injector injector) {
        this.injector = injector;
    }

    /**
     * Encodes profiler.defined.method as one line: per entry "methodFullName&enable&entry&", then
     * each tag followed by '$', then '|'. An entry {methodFullName:"a.B.c", enable:true,
     * entry:false, tags:["t1","t2"]} gives "a.B.c&true&false&t1$t2$|". An absent field prints
     * "null", and an absent or empty array gives "".
     */
    private String getMethodConfig(String configInfo) {
        StringBuffer sb = new StringBuffer();
        JSONObject object = JSON.parseObject(configInfo);
        JSONObject profilerObject = object.getJSONObject("profiler");
        // A payload with no profiler or defined object throws here; reload catches it and applies
        // nothing from that payload.
        JSONObject definedObject = (JSONObject) profilerObject.get("defined");
        JSONArray methodArray = (JSONArray) definedObject.get("method");
        if (methodArray != null && methodArray.size() > 0) {

            for (int i = 0; i < methodArray.size(); i++) {
                JSONObject jsonObject = methodArray.getJSONObject(i);

                sb.append(jsonObject.getString("methodFullName")).append("&");
                sb.append(jsonObject.getString("enable")).append("&");
                sb.append(jsonObject.getString("entry")).append("&");
                JSONArray tags = jsonObject.getJSONArray("tags");
                if (tags != null && tags.size() > 0) {
                    String[] tagsArray = tags.toArray(new String[0]);
                    for (String tag : tagsArray) {
                        sb.append(tag).append("$");
                    }
                }
                sb.append("|");
            }
        }
        return sb.toString();
    }
    
	@Override
    public void start() {
    	// 初始化log相关
        try {
            // setInjector may not have been called, in which case the log upload listener is not
            // added.
            if (injector != null) {
                LoggerObserverLifecycle loggerObserverLifecycle = injector.getInstance(LoggerObserverLifecycle.class);
                if (loggerObserverLifecycle != null) {
                    LogUploadConfigListener logUploadConfigListener = new LogUploadConfigListener();
                    logUploadConfigListener.setDefaultLoggerObserver(loggerObserverLifecycle);
                    config.addListener(logUploadConfigListener);
                }
            }
        } catch (Throwable e) {
            logger.warn("Init logUploadListener failed", e);
        }

        // Diamond初始化并且注册Listener去接收配置
        try {
            if (config instanceof DiamondProfilerConfig) {
                long start = System.currentTimeMillis();
                String dataId = String.format("arms.trace.%s", ArmsApmConstants.appId.replace("@", "-"));
                // Fetched again before the listener is attached so values that changed since
                // construction are applied; a change pushed between this fetch and addListener may
                // still be missed.
                String configInfo = NacosConfigFactory.getArmsConfigService().getConfig(dataId, regionId, 2000L);
                if (!StringUtils.isEmpty(configInfo)) {
                    logger.warn("Diamond start get diamond config: {}", configInfo);
                    reload((DiamondProfilerConfig) config, configInfo);
                } else {
                    logger.warn("Diamond get Config is empty with timeout 2s");
                }
                long end = System.currentTimeMillis();
                logger.warn("Diamond get config. cost:" + (end - start) + "ms.{}");
            }
        } catch (Throwable e) {
            logger.warn("Diamond get config faild.", e);
        }

        // 注册arms原来的配置监听
        try {
            if (config instanceof DiamondProfilerConfig) {
                final DiamondProfilerConfig profilerConfig = (DiamondProfilerConfig) config;
                String dataId = String.format("arms.trace.%s", ArmsApmConstants.appId.replace("@", "-"));
                // Every non-empty push of the trace config is flattened and applied through
                // reload; empty pushes are ignored and keep the current values.
                NacosConfigFactory.getArmsConfigService().addListener(dataId, regionId, new Listener() {

                    public Executor getExecutor() {
                        return null;
                    }

                    @Override
                    public void receiveConfigInfo(String configInfo) {

                        logger.warn("[Diamond] received config:{}", configInfo);

                        if (StringUtils.isEmpty(configInfo)) {
                            return;
                        }
                        try {
                            reload(profilerConfig, configInfo);
                        } catch (Exception e) {
                            logger.warn("[Diamond] failed processing received config!", e);
                        }
                    }
                });

                // The ".debug" data id carries a DumpConfig. A dump runs only when it is enabled
                // and its IP matches the local address, and unlike heap-dump orders it has no age
                // check.
                NacosConfigFactory.getArmsConfigService().addListener(dataId + ".debug", regionId, new Listener() {

                    public Executor getExecutor() {
                        return null;
                    }

                    @Override
                    public void receiveConfigInfo(String configInfo) {

                        logger.warn("[Diamond] received debug config:{}", configInfo);

                        if (StringUtils.isEmpty(configInfo)) {
                            return;
                        }
                        try {
                            DumpConfig dumpConfig = JSON.parseObject(configInfo, DumpConfig.class);
                            if (dumpConfig!=null && dumpConfig.isEnable() && dumpConfig.getIp().equalsIgnoreCase(EagleEyeCoreUtils.getLocalAddress())) {
                                executorService.submit(new DumpTask(profilerConfig, dumpConfig));
                            }
                        } catch (Exception e) {
                            logger.warn("[Diamond] failed processing received config!", e);
                            return;
                        }
                    }
                });

                logger.warn("[Diamond] init Diamond listener success!, dataId:{}", dataId);
            }
        } catch (Throwable e) {
            logger.error("[Diamond] init acm listener failed!", e);
        }

        try {
            //监听与应用appid同名、同region、且group为region-pv-tracing-gray 的 pv追踪点灰度开关
            if (config instanceof DiamondProfilerConfig) {
                final DiamondProfilerConfig profilerConfig = (DiamondProfilerConfig) config;
                String dataId = String.format("arms.trace.%s", ArmsApmConstants.appId.replace("@", "-"));
                // The gray callback passes the payload even when empty, so clearing the switch
                // remotely empties the gray map instead of keeping the old entries.
                NacosConfigFactory.getArmsConfigService().addListener(dataId, regionId + PV_TRACING_FIX_GRAY, new Listener() {

                    public Executor getExecutor() {
                        return null;
                    }

                    @Override
                    public void receiveConfigInfo(String configInfo) {
                        logger.warn("[Diamond] gray received config:{}", configInfo);
                        reloadPvTracingGrayProperties(profilerConfig,configInfo);
                    }
                });
                logger.warn("[Diamond] init Pv-tracing Gray Diamond listener success!, tenantId:{}, dataId:{}", dataId);
            }
        } catch (Throwable e) {
            logger.error("[Diamond] init acm pv-tracing gray listener failed!", e);
        }

        // 注册Scenario监听
        if (config instanceof DiamondProfilerConfig) {
            final DiamondProfilerConfig profilerConfig = (DiamondProfilerConfig) config;
            try {
                String dataId = String.format("%s.eagleeye.rules", ArmsApmConstants.appId.replace("@", "-"));
                String groupId = "eagleeye-config";
                // Unlike the initial fetch, every push is stored, including an empty one, which
                // replaces the rule string under profiler.scenario.ruleConfig.
                NacosConfigFactory.getArmsConfigService().addListener(dataId, groupId, new Listener() {

                    public Executor getExecutor() {
                        return null;
                    }

                    @Override
                    public void receiveConfigInfo(String configInfo) {

                        logger.warn("[Diamond] scenario received config:{}", configInfo);

                        reloadScenarioRuleConfig(profilerConfig, configInfo);
                    }
                });
                logger.warn("[Diamond] init Scenario Diamond listener success!, tenantId:{}, dataId:{}, group:{}", dataId, groupId);
            } catch (Exception e) {
                logger.error("[Diamond] init Scenario listener failed!", e);
            }

            // 注册自定义标签开关监听
            try {
                String dataId = "custom.tag.enable";
                String groupId = "global-config";
                // As with scenario rules, each push, empty or not, replaces the value stored under
                // profiler.custom.tag.enable.
                NacosConfigFactory.getArmsConfigService().addListener(dataId, groupId, new Listener() {

                    public Executor getExecutor() {
                        return null;
                    }

                    @Override
                    public void receiveConfigInfo(String configInfo) {

                        logger.warn("[Diamond] CustomTag received config:{}", configInfo);

                        reloadCustomTagCfg(profilerConfig, configInfo);
                    }
                });
                logger.warn("[Diamond] init CustomTag Diamond listener success!, dataId:{}, group:{}", dataId, groupId);
            } catch (Exception e) {
                logger.error("[Diamond] init CustomTag listener failed!", e);
            }
        }


        // 添加arthas profiler配置监听
        try {
            // Upload orders arrive on "arms.arthas.<app>" in the region group. An order is
            // accepted only when every required field is non-empty, its profiler file name
            // contains this agent's UUID, and that file name has not been seen before.
            final String dataId = String.format("arms.arthas.%s", ArmsApmConstants.appId.replace("@", "-"));
            NacosConfigFactory.getArmsConfigService().addListener(dataId, regionId, new Listener() {

                public Executor getExecutor() {
                    return null;
                }

                @Override
                public void receiveConfigInfo(String configInfo) {

                    logger.warn("[Diamond] received arthas profiler config:{}", configInfo);

                    if (StringUtils.isEmpty(configInfo)) {
                        return;
                    }

                    try {
                        ArthasProfilerConfigItem item = JSON.parseObject(configInfo, ArthasProfilerConfigItem.class);
                        if (StringUtils.isEmpty(item.getAk()) || StringUtils.isEmpty(item.getSk()) || StringUtils.isEmpty(item.getRegionId())
                        || StringUtils.isEmpty(item.getOssPath()) || StringUtils.isEmpty(item.getProfilerFileName()) || StringUtils.isEmpty(item.getToken())) {
                            logger.warn("ArthasProfilerConfigItem is not valid");
                            return;
                        }
                        if (!item.getProfilerFileName().contains(agentOption.getUUId())) {
                            logger.warn("discard task, reason: not my business");
                            return;
                        }
                        // The lock is the listener object itself, which serializes the
                        // check-and-add across callbacks.
                        synchronized (this) {
                            if (processedProfilerResultUploadTasks.contains(item.getProfilerFileName())) {
                                logger.warn("discard task, reason already processed");
                                return;
                            }
                            processedProfilerResultUploadTasks.add(item.getProfilerFileName());
                            // When the 1001st name is added, subList(500, 1001) keeps the 501
                            // newest and drops the 500 oldest, so an order older than that window
                            // could be accepted again.
                            if (processedProfilerResultUploadTasks.size() > 1000) {
                                processedProfilerResultUploadTasks = new LinkedList<String>(processedProfilerResultUploadTasks.subList(500,processedProfilerResultUploadTasks.size()));
                            }
                        }

                        ArthasProfilerFileUploadTask task = new ArthasProfilerFileUploadTask(item, enhancedDataSender);
                        // The upload is delayed by the order's interval in seconds and runs on the
                        // single scheduler thread.
                        scheduledExecutorService.schedule(task, item.getInterval(), TimeUnit.SECONDS);

                    } catch (Exception e) {
                        logger.warn("[Diamond] failed processing received config", e);
                        return;
                    }
                }
            });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }

    @Override
    public void stop() {

    }

    @Override
    public Properties reload(DiamondProfilerConfig diamondProfilerConfig, String configInfo) {
        try {
            JSONObject object = JSON.parseObject(configInfo);
            Map<String, String> newConfig = new HashMap<String, String>();
            recursiveResolve("profiler", object.getJSONObject("profiler"), newConfig);

            String methodLine = getMethodConfig(configInfo);
            newConfig.put("profiler.defined.method", methodLine);

            return diamondProfilerConfig.refreshDynamicConfig(newConfig);
        } catch (Exception e) {
            logger.warn("reload catch exception.", e);
        }
        return null;
    }

    @Override
    public void reloadPvTracingGrayProperties(DiamondProfilerConfig diamondProfilerConfig, String configInfo ) {
        try {
            refresh(configInfo);
            diamondProfilerConfig.refreshPVDynamicConfig(configInfo);
        }catch (Exception e) {
            logger.warn("reload pv-tracing gray properties catch exception.", e);
        }
    }

    private Properties reloadScenarioRuleConfig(DiamondProfilerConfig profilerConfig, String newConfigInfo) {
        // Stores the raw rule text under one key without parsing it, so any malformed rules are
        // left for whoever reads that key.
        try {
            Map<String, String> newConfig = Maps.newHashMap();
            newConfig.put("profiler.scenario.ruleConfig", newConfigInfo);
            return profilerConfig.refreshDynamicConfig(newConfig);
        } catch (Exception e) {
            logger.warn("reload catch exception.", e);
        }
        return null;
    }

    private Properties reloadCustomTagCfg(DiamondProfilerConfig profilerConfig, String newConfigInfo) {
        // Stores the raw switch text under one key unparsed, so its value is whatever string the
        // service returned.
        try {
            Map<String, String> newConfig = Maps.newHashMap();
            newConfig.put("profiler.custom.tag.enable", newConfigInfo);
            return profilerConfig.refreshDynamicConfig(newConfig);
        } catch (Exception e) {
            logger.warn("reload catch exception.", e);
        }
        return null;
    }

    // 监听pv-config 里自定义追踪点灰度开关
    private class TracePointConfigListener implements PVGrayDiamondChangeListener {

        /**
         * Called by the config object on a pv gray change; it rebuilds only the gray map and does
         * not call refreshPVDynamicConfig.
         */
        @Override
        public void action(String config) {
            logger.warn("pv-config gray listener change,config is:" + config);
            refresh(config);
        }

    }
    /**
     * This is synchronized because it is called from the constructor, from config client callbacks
     * and from TracePointConfigListener. New switches are put before the ones gone are removed, so
     * readers never see the map empty in between; an empty config, an unparsable config or a later
     * exception leaves the gray map empty rather than stale.
     */
    private synchronized void refresh(String configStr) {
        try {
            GrayConfigOpt grayConfigOpt = DefaultPvConfigProcess.getDefaultPvConfigProcess().getGrayConfigOpt(configStr);
            if (grayConfigOpt == null || grayConfigOpt.getContainer() == null || grayConfigOpt.getContainer().size() == 0) {
                config.getGrayConfigOpt().clear();
                logger.warn("parser pv-config gray  while result is empty!");
                return;
            }
            // With the map at {a, b} and a new container {b, c}, putAll gives {a, b, c} with b
            // updated, then retainAll leaves {b, c}.
            config.getGrayConfigOpt().putAll(grayConfigOpt.getContainer());
            config.getGrayConfigOpt().keySet().retainAll(grayConfigOpt.getContainer().keySet());
        } catch (Exception e) {
            config.getGrayConfigOpt().clear();
            logger.info("load pv config gray to cache error!");
        }
    }

    /**
     * Called once, from the constructor's Diamond branch, so each listener is registered a single
     * time per instance. SpringUrlConvergeListener comes from getSingleton(), so every instance
     * shares that one listener, while the others are newly created.
     */
    private void  initListeners(){

        config.addListener(new ArmsLoggerListener());
        config.addListener(new AgentWhitelistListener());

        config.addListener(new QuantileEnableListener());
        config.addListener(new HttpStatusErrorListener());
        config.addListener(new OpenTracingListener());
        config.addListener(new StackCompressListener());
        config.addListener(new ExceptionStackLengthListener());
        config.addListener(new RawSqlListener());
        config.addListener(new NetworkEndpointListener());
        //Spring URL收敛开关
        config.addListener(SpringUrlConvergeListener.getSingleton());
        //RASP开关
        config.addListener(new RaspListener());
    }

}

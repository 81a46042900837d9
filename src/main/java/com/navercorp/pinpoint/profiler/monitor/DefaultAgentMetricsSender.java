/*
 * Periodically turns the per-key FastCompass statistics held by ArmsMetricsFactory into span
 * statistic batches and sends them. Three Runnable jobs share one single-thread scheduler that
 * start() sets going. ReporterJob reads every compass each collection interval.
 * ScenarioReporterJob reads the scenario-keyed ones every 5 s. MseMetricsReporterJob reads the
 * MSE-keyed ones every second and collects them before sending through MsePopDataSender. Each job
 * reads the last finished time bucket, decodes the packed count and response-time values through
 * createSpanStatInfo or createSpanStatInfoPojo, and sets a metric level; replies to
 * EnhancedDataSender requests reach AgentMetricsSenderListener, which counts failed sends.
 */
package com.navercorp.pinpoint.profiler.monitor;

import com.alibaba.apm.common.k8s.HostMetadata;
import com.alibaba.apm.common.k8s.K8SMetadata;
import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricName;
import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.config.CallType;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.observable.SpanStatInfo;
import com.navercorp.pinpoint.bootstrap.microservice.observable.SpanStatInfoBatch;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.util.AgentMonitor;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.profiler.arms.ArmsMetricsFactory;
import com.navercorp.pinpoint.profiler.context.module.AgentId;
import com.navercorp.pinpoint.profiler.context.module.LicenseKey;
import com.navercorp.pinpoint.profiler.context.module.ServerIp;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.navercorp.pinpoint.profiler.sender.MsePopDataSender;
import com.navercorp.pinpoint.profiler.util.AlibabaCloudHostMetadataUtils;
import com.navercorp.pinpoint.profiler.util.SystemUtils;
import com.navercorp.pinpoint.rpc.Future;
import com.navercorp.pinpoint.rpc.FutureListener;
import com.navercorp.pinpoint.rpc.ResponseMessage;
import com.navercorp.pinpoint.thrift.dto.TMetric;
import com.navercorp.pinpoint.thrift.dto.TMetricValue;
import com.navercorp.pinpoint.thrift.dto.TResult;
import com.navercorp.pinpoint.thrift.dto.TScenerioTagInfo;
import com.navercorp.pinpoint.thrift.dto.TSpanStatBatch;
import com.navercorp.pinpoint.thrift.dto.TSpanStatInfo;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializerFactory;
import com.navercorp.pinpoint.thrift.util.SerializationUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TBase;

/**
 * Each instance owns its scheduler, so start() should be called once and stop() at shutdown; after
 * stop() the executor is shut down and any further scheduling is rejected with
 * RejectedExecutionException.
 */
public class DefaultAgentMetricsSender implements AgentMetricsSender {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    /**
     * Chosen once at construction, and it must equal the window width that ReporterJob aligns
     * startTime to (5 s or 15 s), otherwise the bucket read and the QPS divisor would describe
     * different spans of time.
     */
    private final long collectionIntervalMs = ArmsApmConstants.isFcScenario ? 5000L : 15000L;
    private final long scenarioCollectionIntervalMs = 5000L;

    /**
     * MseMetricsReporterJob runs at this period and reads one-second buckets, which is why its QPS
     * equals the bucket count.
     */
    private final long mseCollectionIntervalMs = 1000L;
    /**
     * Number of MSE runs between sends: the first send happens on the sixth run, once
     * lastSendSecond has reached 5, and later sends happen every fifth run.
     */
    private final int mseMetricsCollectionSender = 5;

    /**
     * Read once at construction; it caps how many SpanStatInfo entries, per-interface rows plus
     * aggregate rows, one MSE batch may hold before further ones are logged and dropped.
     */
    private int mseTSpanStatInfoBatchMaxSize = MicroServiceConfig.getMseMetricsBatchMaxSize();
    private static final String EMPTY_STRING = "";

    /**
     * One thread runs all three jobs, so their runs never overlap and the MSE job's batch and
     * counter are only ever touched by it; a slow run, such as a metadata lookup, delays the other
     * jobs.
     */
    private final ScheduledExecutorService executor =
            new ScheduledThreadPoolExecutor(1, new PinpointThreadFactory("Pinpoint-metrics-reporter", true));

    private final ReporterJob reporterJob;
    private final ScenarioReporterJob scenarioReporterJob;
    private final MseMetricsReporterJob mseMetricsReporterJob;

    private final String licenseKey;
    private final String agentId;
    /**
     * One listener instance serves every request made by ReporterJob and ScenarioReporterJob; it
     * keeps no per-request state.
     */
    private final AgentMetricsSenderListener agentMetricsSenderListener = new AgentMetricsSenderListener();
    private final String serverIp;
    private ArmsMetricsFactory armsMetricsFactory;
    private final K8SMetadata k8SMetadata;
    private final HostMetadata hostMetadata;
    private final ProfilerConfig profilerConfig;
    /**
     * Process id stamped on every POJO stat and on the MSE aggregate row.
     */
    private String msePid = SystemUtils.getPid();


    @Inject
    public DefaultAgentMetricsSender(MsePopDataSender msePopDataSender,
                                     EnhancedDataSender dataSender,
                                     ArmsMetricsFactory armsMetricsFactory, @LicenseKey String licenseKey,
                                     @AgentId String agentId, @ServerIp String serverIp,
                                     K8SMetadata k8SMetadata, HostMetadata hostMetadata,
                                     ProfilerConfig profilerConfig) {
        // These five arguments are checked here; msePopDataSender is checked by
        // MseMetricsReporterJob's constructor, while k8SMetadata and hostMetadata may be null
        // because createSpanStatInfo tests them before use.
        if (dataSender == null) {
            throw new NullPointerException("dataSender must not be null");
        }
        if (armsMetricsFactory == null) {
            throw new NullPointerException("armsMetricsFactory must not be null");
        }
        if (licenseKey == null) {
            throw new NullPointerException("licenseKey must not be null");
        }
        if (agentId == null) {
            throw new NullPointerException("agentId must not be null");
        }
        if (serverIp == null) {
            throw new NullPointerException("serverIp must not be null");
        }
        this.licenseKey = licenseKey;
        this.agentId = agentId;
        this.serverIp = serverIp;
        // The jobs read armsMetricsFactory, licenseKey and the listener from this outer instance
        // only when they run, so building them before armsMetricsFactory is assigned below does
        // not matter.
        this.reporterJob = new ReporterJob(dataSender, collectionIntervalMs);
        this.scenarioReporterJob = new ScenarioReporterJob(dataSender);
        this.mseMetricsReporterJob = new MseMetricsReporterJob(msePopDataSender);
        this.armsMetricsFactory = armsMetricsFactory;
        this.k8SMetadata = k8SMetadata;
        this.hostMetadata = hostMetadata;
        this.profilerConfig = profilerConfig;
    }

    @Override
    public void start() {
        // Each job's first run waits one full period, so the bucket it reads has already closed.
        // scheduleAtFixedRate cancels a task for good once it throws, which is why each job wraps
        // its work in a catch of Exception.
        executor.scheduleAtFixedRate(reporterJob, collectionIntervalMs, collectionIntervalMs, TimeUnit.MILLISECONDS);
        executor.scheduleAtFixedRate(scenarioReporterJob, scenarioCollectionIntervalMs, scenarioCollectionIntervalMs, TimeUnit.MILLISECONDS);
        executor.scheduleAtFixedRate(mseMetricsReporterJob, mseCollectionIntervalMs, mseCollectionIntervalMs, TimeUnit.MILLISECONDS);
        logger.warn("AgentMetrics Reporter started.");
    }

    @Override
    public void stop() {
        // shutdown() stops further periodic runs; awaitTermination gives a run in progress up to 3
        // s and its result is ignored, so stop() returns even if a run has not finished.
        executor.shutdown();
        try {
            executor.awaitTermination(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
        logger.info("AgentMetrics Reporter stopped.");
    }

    /**
     * Builds one batch per run from every compass's last finished bucket at NORMAL level and sends
     * it with dataSender.request, leaving the reply to the shared listener.
     */
    public class ReporterJob implements Runnable {

        private EnhancedDataSender dataSender;
        private long collectionIntervalMs = -1;


        public ReporterJob(EnhancedDataSender dataSender, long collectionIntervalMs) {
            if (dataSender == null) {
                throw new NullPointerException("dataSender must not be null");
            }
            this.dataSender = dataSender;
            this.collectionIntervalMs = collectionIntervalMs;
        }

        @Override
        public void run() {
            try {
                long startTime = 0;
                // Both branches round the current second down to its window start and step back
                // one window, so the bucket read is the last complete one. At 100.4 s with 5 s
                // windows: 100/5*5 = 100, minus 5 gives 95000 ms; with 15 s windows: 100/15*15 =
                // 90, minus 15 gives 75000 ms.
                if (ArmsApmConstants.isFcScenario) {
                    // 对齐到上一个5秒窗口
                    startTime = (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) / 5 * 5 - 5) * 1000L;
                } else {
                    // 默认规则
                    startTime = (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) / 15 * 15 - 15) * 1000L;
                }
                TSpanStatBatch tSpanStatBatch = new TSpanStatBatch();
                tSpanStatBatch.setAgentId(ArmsApmConstants.appId);
                tSpanStatBatch.setLicenseKey(licenseKey);


                SortedMap<MetricName, FastCompass> map = armsMetricsFactory.getFastCompasse();
                for (Map.Entry<MetricName, FastCompass> entry : map.entrySet()) {
                    TSpanStatInfo tSpanStatInfo = createSpanStatInfo(startTime, entry.getKey(), entry.getValue());
                    // A null result means the key had no success or error calls in that bucket, so
                    // idle keys add nothing to the batch.
                    if (tSpanStatInfo != null) {
                        tSpanStatInfo.setLevel(MetricLevel.NORMAL.ordinal());
                        tSpanStatBatch.addToSpanStatBatch(tSpanStatInfo);
                    }
                }


                // An empty batch is not sent at all, so an idle interval produces no request; a
                // sent batch's outcome is known only later, in the listener.
                if (tSpanStatBatch.getSpanStatBatchSize() > 0) {
                    dataSender.request(tSpanStatBatch, agentMetricsSenderListener);
                    if (logger.isInfoEnabled()) {
                        logger.info("send agent metrics.{}", tSpanStatBatch);
                    }
                } else {
                    logger.info("send agent metrics. no metrics.");
                }
            } catch (Exception e) {
                // Any exception, including a NumberFormatException from an entry's rpcType tag,
                // discards the whole batch for this run; the next run builds a new one.
                logger.error("ReporterJob catch exception. ", e);
            }
        }
    }

    /**
     * Converts through Double.toString so the BigDecimal holds the decimal text rather than the
     * exact binary value, then rounds half up to 2 places: divide(10, 3) gives 3.33 and divide(5,
     * 2) gives 2.5. A zero divisor throws ArithmeticException; callers pass either a positive
     * count or a whole-second interval.
     */
    private double divide(double value1, double value2) {
        BigDecimal b1 = new BigDecimal(Double.toString(value1));
        BigDecimal b2 = new BigDecimal(Double.toString(value2));
        return b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private double convertRate(double rate) {
        double rateFactor = TimeUnit.MINUTES.toSeconds(1);
        return format(rate * rateFactor);
    }

    private double convertDuration(double duration) {
        double durationFactor = 1.0 / TimeUnit.MILLISECONDS.toNanos(1);
        return format(duration * durationFactor);
    }

    private double format(double value) {
        BigDecimal b = new BigDecimal(value);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Each FastCompass bucket value packs a call count above bit 38 and a summed response time in
     * the low 38 bits; the shift keeps only the count, so (3L << 38) | 120 yields 3.
     */
    private long getFastCompassCount(long num) {
        return num >> FASTCOMPASS_COUNT_OFFSET;
    }

    private static final int FASTCOMPASS_COUNT_OFFSET = 38;
    /**
     * All 38 low bits set, covering the response-time part of a packed value.
     */
    private static final long FASTCOMPASS_MASK = (1L << FASTCOMPASS_COUNT_OFFSET) - 1;

    /**
     * Keeps the low 38 bits, the summed response time: for (3L << 38) | 120 it returns 120.
     */
    private long getFastCompassRt(long num) {
        return num & FASTCOMPASS_MASK;
    }

    /**
     * Turns one category's bucket into a TMetric holding only the count part of the packed value.
     * Returns null when the category is missing, empty or has no bucket keyed exactly by
     * startTime, and callers then add nothing.
     */
    private TMetric getHttpStatusMetrics(Map<String, Map<Long, Long>> allmap, long startTime, String metricKey) {
        Map<Long, Long> statusCode2Map = allmap.get(metricKey);
        if (statusCode2Map != null && statusCode2Map.size() > 0) {
            Long value = statusCode2Map.get(startTime);
            if (value != null) {
                long statusCodeCount = getFastCompassCount(value);
                TMetric tMetric = new TMetric();
                tMetric.setKey(metricKey);
                tMetric.setValue(TMetricValue.longValue(statusCodeCount));
                return tMetric;
            }
        }
        return null;
    }

    /**
     * Builds one TSpanStatInfo from the compass bucket at startTime, or returns null when the
     * success count plus the error count is zero. The caller sets the level and may overwrite the
     * QPS. Only the map entry keyed exactly by startTime is used; buckets at other times are
     * ignored.
     */
    public TSpanStatInfo createSpanStatInfo(long startTime, MetricName metricName, FastCompass compass) {
        Map<String, Map<Long, Long>> allmap = compass.getCountAndRtPerCategory(startTime);
        long successCount = 0, successRt = 0,
                errorCount = 0, errorRt = 0, delayRt = 0, slowCount = 0, count, sumRt;
        double avgRt;
        Map<Long, Long> successMap = allmap.get("success");
        if (successMap != null && successMap.size() > 0) {
            Long value = successMap.get(startTime);
            if (value != null) {
                successCount = getFastCompassCount(value);
                successRt = getFastCompassRt(value);
            }
        }

        Map<Long, Long> errorMap = allmap.get("error");
        if (errorMap != null && errorMap.size() > 0) {
            Long value = errorMap.get(startTime);
            if (value != null) {
                errorCount = getFastCompassCount(value);
                errorRt = getFastCompassRt(value);
            }
        }

        // Slow calls are read separately below and are not added to count. Example: success (4L <<
        // 38) | 200 and error (1L << 38) | 50 give count 5, sumRt 250 and an avgRt of 50.0.
        count = successCount + errorCount;
        sumRt = successRt + errorRt;
        Map<Long, Long> slowMap = allmap.get("slow");
        if (slowMap != null && slowMap.size() > 0) {
            Long value = slowMap.get(startTime);
            if (value != null) {
                slowCount = getFastCompassCount(value);
            }
        }

        // A zero count means no call finished in this bucket, so no stat is built even if slow or
        // additional categories hold values.
        if (count > 0) {
            avgRt = divide(sumRt, count);

            TSpanStatInfo tSpanStatInfo = new TSpanStatInfo();
            tSpanStatInfo.setTimestamp(startTime);
            // rpcType has to be a decimal tag: if it is missing or not a number, Integer.valueOf
            // throws and the calling job loses its whole run.
            tSpanStatInfo.setRpcType(Integer.valueOf(metricName.getTags().get("rpcType")));
            tSpanStatInfo.setPid(metricName.getTags().get("pid"));
            tSpanStatInfo.setServiceType(metricName.getTags().get("serviceType"));
            tSpanStatInfo.setPpid(metricName.getTags().get("ppid"));
            tSpanStatInfo.setRootIp(serverIp);
            tSpanStatInfo.setRpc(metricName.getTags().get("rpcName"));
            // From here on, optional tags that are absent or empty are sent as "" rather than
            // null; pid, serviceType, ppid and rpc above are copied as they are.
            tSpanStatInfo.setPRpc(StringUtils.isEmpty(metricName.getTags().get("pRpcName")) ? EMPTY_STRING : metricName.getTags().get("pRpcName"));

            tSpanStatInfo.setEndpoint(StringUtils.isEmpty(metricName.getTags().get("endpoint")) ? EMPTY_STRING : metricName.getTags().get("endpoint"));
            tSpanStatInfo.setDestId(StringUtils.isEmpty(metricName.getTags().get("destId")) ? EMPTY_STRING : metricName.getTags().get("destId"));
            tSpanStatInfo.setSqlId(StringUtils.isEmpty(metricName.getTags().get("sqlId")) ? EMPTY_STRING : metricName.getTags().get("sqlId"));
            tSpanStatInfo.setExcepType(StringUtils.isEmpty(metricName.getTags().get("excepType")) ? EMPTY_STRING : metricName.getTags().get("excepType"));
            tSpanStatInfo.setExcepInfo(StringUtils.isEmpty(metricName.getTags().get("excepInfo")) ? EMPTY_STRING : metricName.getTags().get("excepInfo"));

            String additionalTagKey1 = metricName.getTags().get("add1");
            tSpanStatInfo.setAdditional1(StringUtils.isEmpty(additionalTagKey1) ? EMPTY_STRING : additionalTagKey1);
            String additionalTagKey2 = metricName.getTags().get("add2");
            tSpanStatInfo.setAdditional2((StringUtils.isEmpty(additionalTagKey2) ? EMPTY_STRING : additionalTagKey2));
            String additionalTagKey3 = metricName.getTags().get("add3");
            tSpanStatInfo.setAdditional3((StringUtils.isEmpty(additionalTagKey3) ? EMPTY_STRING : additionalTagKey3));
            String additionalTagKey4 = metricName.getTags().get("add4");
            tSpanStatInfo.setAdditional4((StringUtils.isEmpty(additionalTagKey4) ? EMPTY_STRING : additionalTagKey4));
            String additionalTagKey5 = metricName.getTags().get("add5");
            tSpanStatInfo.setAdditional5((StringUtils.isEmpty(additionalTagKey5) ? EMPTY_STRING : additionalTagKey5));

            long addValue1;
            long addValue2;
            long addValue3;
            long addValue4;
            long addValue5;

            // The five additional values take the low response-time part of the packed word, not
            // the count; a value whose category has no bucket at startTime is left unset rather
            // than set to 0.
            Map<Long, Long> value1Map = allmap.get("addValue1");
            if (value1Map != null && value1Map.size() > 0) {
                Long value = value1Map.get(startTime);
                if (value != null) {
                    addValue1 = getFastCompassRt(value);
                    tSpanStatInfo.setValue1(addValue1);
                }
            }
            Map<Long, Long> value2Map = allmap.get("addValue2");
            if (value2Map != null && value2Map.size() > 0) {
                Long value = value2Map.get(startTime);
                if (value != null) {
                    addValue2 = getFastCompassRt(value);
                    tSpanStatInfo.setValue2(addValue2);
                }
            }

            Map<Long, Long> value3Map = allmap.get("addValue3");
            if (value3Map != null && value3Map.size() > 0) {
                Long value = value3Map.get(startTime);
                if (value != null) {
                    addValue3 = getFastCompassRt(value);
                    tSpanStatInfo.setValue3(addValue3);
                }
            }

            Map<Long, Long> value4Map = allmap.get("addValue4");
            if (value4Map != null && value4Map.size() > 0) {
                Long value = value4Map.get(startTime);
                if (value != null) {
                    addValue4 = getFastCompassRt(value);
                    tSpanStatInfo.setValue4(addValue4);
                }
            }

            Map<Long, Long> value5Map = allmap.get("addValue5");
            if (value5Map != null && value5Map.size() > 0) {
                Long value = value5Map.get(startTime);
                if (value != null) {
                    addValue5 = getFastCompassRt(value);
                    tSpanStatInfo.setValue5(addValue5);
                }
            }


            tSpanStatInfo.setCount(count);
            tSpanStatInfo.setErrCount(errorCount);
            tSpanStatInfo.setSumRt(sumRt);
            tSpanStatInfo.setAvgRt(avgRt);
            // The divisor is collectionIntervalMs in whole seconds, 15 or 5 in the FC scenario;
            // the scenario and MSE jobs replace it with the QPS of their own windows. 45 calls
            // over 15 s give 3.0.
            tSpanStatInfo.setQps(divide(count, collectionIntervalMs / 1000));
            tSpanStatInfo.setSlowCount(slowCount);

            // MQ consumer delay is also read from the response-time part, while the status-code
            // and read/write categories below go through getHttpStatusMetrics and take the count
            // part.
            Map<Long, Long> delayMap = allmap.get(AnnotationKey.ALIWARE_MQ_CONSUMER_DELAY.getName());
            if (delayMap != null && delayMap.size() > 0) {
                Long value = delayMap.get(startTime);
                if (value != null) {
                    delayRt = getFastCompassRt(value);
                    TMetric tMetric = new TMetric();
                    tMetric.setKey(AnnotationKey.ALIWARE_MQ_CONSUMER_DELAY.getName());
                    tMetric.setValue(TMetricValue.longValue(delayRt));
                    tSpanStatInfo.addToMetrics(tMetric);
                }
            }

            TMetric tMetric200 = getHttpStatusMetrics(allmap, startTime, AnnotationKey.HTTP_STATUS_CODE_200.getName());
            if (tMetric200 != null) {
                tSpanStatInfo.addToMetrics(tMetric200);
            }

            TMetric tMetric2XX = getHttpStatusMetrics(allmap, startTime, AnnotationKey.HTTP_STATUS_CODE_2XX.getName());
            if (tMetric2XX != null) {
                tSpanStatInfo.addToMetrics(tMetric2XX);
            }

            TMetric tMetric3XX = getHttpStatusMetrics(allmap, startTime, AnnotationKey.HTTP_STATUS_CODE_3XX.getName());
            if (tMetric3XX != null) {
                tSpanStatInfo.addToMetrics(tMetric3XX);
            }

            TMetric tMetric4XX = getHttpStatusMetrics(allmap, startTime, AnnotationKey.HTTP_STATUS_CODE_4XX.getName());
            if (tMetric4XX != null) {
                tSpanStatInfo.addToMetrics(tMetric4XX);
            }

            TMetric tMetric5XX = getHttpStatusMetrics(allmap, startTime, AnnotationKey.HTTP_STATUS_CODE_5XX.getName());
            if (tMetric5XX != null) {
                tSpanStatInfo.addToMetrics(tMetric5XX);
            }

            // Read and write call counts travel as string tags "r" and "w": a packed (7L << 38) |
            // 0 under R yields the tag r=7.
            TMetric readMetric = getHttpStatusMetrics(allmap, startTime, CallType.R.name());
            if (readMetric != null) {
                tSpanStatInfo.addToTags(new TScenerioTagInfo("r", readMetric.getValue().getLongValue() + ""));
            }

            TMetric writeMetric = getHttpStatusMetrics(allmap, startTime, CallType.W.name());
            if (writeMetric != null) {
                tSpanStatInfo.addToTags(new TScenerioTagInfo("w", writeMetric.getValue().getLongValue() + ""));
            }


            // When the metric name carries the scenario key, its value is sent twice, as a string
            // TMetric and as tag "cs"; an empty value becomes "".
            String scenarioKeyName = AnnotationKey.SCENARIO_K.getName();
            if (metricName.getTags().containsKey(scenarioKeyName)) {
                TMetric tMetricScenario = new TMetric();
                tMetricScenario.setKey(scenarioKeyName);
                String metricValue = StringUtils.isEmpty(metricName.getTags().get(scenarioKeyName)) ? EMPTY_STRING : metricName.getTags().get(scenarioKeyName);
                tMetricScenario.setValue(TMetricValue.stringValue(metricValue));
                tSpanStatInfo.addToMetrics(tMetricScenario);
                tSpanStatInfo.addToTags(new TScenerioTagInfo("cs", metricValue));
            }

            if (metricName.getTags().containsKey("esIndex")) {
                tSpanStatInfo.addToTags(new TScenerioTagInfo("esIndex", metricName.getTags().get("esIndex")));
            }

            // Tag "t" is copied only when it is non-empty, unlike esIndex, which is copied
            // whenever the key is present, even with an empty value.
            String pressureTagVal = metricName.getTags().get("t");
            if (!StringUtils.isEmpty(pressureTagVal)){
                tSpanStatInfo.addToTags(new TScenerioTagInfo("t",pressureTagVal));
            }
            // 自定义Tag
            if (profilerConfig.isCustomTagEnable()) {
                // Pod name and IP are added only when the pod UID is known; the UID itself is not
                // sent.
                if (k8SMetadata != null && !StringUtils.isEmpty(k8SMetadata.getPodUID())) {
                    tSpanStatInfo.addToTags(new TScenerioTagInfo("k8s.pod.name", k8SMetadata.getPodName()));
                    tSpanStatInfo.addToTags(new TScenerioTagInfo("k8s.pod.ip", k8SMetadata.getPodIp()));
                }

                // 上报ECS Tag元数据信息
                if (hostMetadata != null && !StringUtils.isEmpty(hostMetadata.getHostName())) {
                    tSpanStatInfo.addToTags(new TScenerioTagInfo("cloud.zone", hostMetadata.getZoneId()));
                    tSpanStatInfo.addToTags(new TScenerioTagInfo("host.hostname", hostMetadata.getHostName()));
                    tSpanStatInfo.addToTags(new TScenerioTagInfo("host.type", hostMetadata.getInstanceType()));
                    tSpanStatInfo.addToTags(new TScenerioTagInfo("host.ip", hostMetadata.getPrivateIp()));
                } else {
                    // 从元数据服务获取主机信息
                    HostMetadata localHostMetadata = AlibabaCloudHostMetadataUtils.getHostMetadata(profilerConfig.getAlibabaCloudMetaServerAddress());
                    // The lookup above runs for every stat built while the injected metadata is
                    // null or lacks a host name; host tags are added only if the fetched metadata
                    // has a host name.
                    if (localHostMetadata != null && !StringUtils.isEmpty(localHostMetadata.getHostName())) {
                        tSpanStatInfo.addToTags(new TScenerioTagInfo("cloud.zone", localHostMetadata.getZoneId()));
                        tSpanStatInfo.addToTags(new TScenerioTagInfo("host.hostname", localHostMetadata.getHostName()));
                        tSpanStatInfo.addToTags(new TScenerioTagInfo("host.type", localHostMetadata.getInstanceType()));
                        tSpanStatInfo.addToTags(new TScenerioTagInfo("host.ip", localHostMetadata.getPrivateIp()));
                    }
                }
            }
            return tSpanStatInfo;
        }

        return null;
    }

    /**
     * Uses the same bucket decoding and the same null-on-zero rule as createSpanStatInfo, but
     * fills the SpanStatInfo POJO for the MSE path. It adds msePid and leaves out pRpc, the
     * additional tags and values, the metric list and the scenario, pressure and custom tags.
     * MseMetricsReporterJob replaces its QPS over collectionIntervalMs with the one-second QPS.
     */
    public SpanStatInfo createSpanStatInfoPojo(long startTime, MetricName metricName, FastCompass compass) {
        Map<String, Map<Long, Long>> allmap = compass.getCountAndRtPerCategory(startTime);//返回map,每个表示对应一维的结果
        long successCount = 0, successRt = 0,
                errorCount = 0, errorRt = 0, delayRt = 0, slowCount = 0, count, sumRt;
        double avgRt;
        Map<Long, Long> successMap = allmap.get("success");
        if (successMap != null && successMap.size() > 0) {
            Long value = successMap.get(startTime);
            if (value != null) {
                successCount = getFastCompassCount(value);
                successRt = getFastCompassRt(value);
            }
        }

        Map<Long, Long> errorMap = allmap.get("error");
        if (errorMap != null && errorMap.size() > 0) {
            Long value = errorMap.get(startTime);
            if (value != null) {
                errorCount = getFastCompassCount(value);
                errorRt = getFastCompassRt(value);
            }
        }

        count = successCount + errorCount;
        sumRt = successRt + errorRt;
        Map<Long, Long> slowMap = allmap.get("slow");
        if (slowMap != null && slowMap.size() > 0) {
            Long value = slowMap.get(startTime);
            if (value != null) {
                slowCount = getFastCompassCount(value);
            }
        }

        if (count > 0) {
            avgRt = divide(sumRt, count);

            SpanStatInfo tSpanStatInfo = new SpanStatInfo();
            tSpanStatInfo.setTimestamp(startTime);
            tSpanStatInfo.setRpcType(Integer.valueOf(metricName.getTags().get("rpcType")));
            tSpanStatInfo.setPid(metricName.getTags().get("pid"));
            tSpanStatInfo.setServiceType(metricName.getTags().get("serviceType"));
            tSpanStatInfo.setPpid(metricName.getTags().get("ppid"));
            tSpanStatInfo.setMsePid(msePid);
            tSpanStatInfo.setRootIp(serverIp);
            tSpanStatInfo.setRpc(metricName.getTags().get("rpcName"));

            tSpanStatInfo.setEndpoint(StringUtils.isEmpty(metricName.getTags().get("endpoint")) ? EMPTY_STRING : metricName.getTags().get("endpoint"));
            tSpanStatInfo.setDestId(StringUtils.isEmpty(metricName.getTags().get("destId")) ? EMPTY_STRING : metricName.getTags().get("destId"));
            tSpanStatInfo.setSqlId(StringUtils.isEmpty(metricName.getTags().get("sqlId")) ? EMPTY_STRING : metricName.getTags().get("sqlId"));
            tSpanStatInfo.setExcepType(StringUtils.isEmpty(metricName.getTags().get("excepType")) ? EMPTY_STRING : metricName.getTags().get("excepType"));
            tSpanStatInfo.setExcepInfo(StringUtils.isEmpty(metricName.getTags().get("excepInfo")) ? EMPTY_STRING : metricName.getTags().get("excepInfo"));

            tSpanStatInfo.setCount(count);
            tSpanStatInfo.setErrCount(errorCount);
            tSpanStatInfo.setSumRt(sumRt);
            tSpanStatInfo.setAvgRt(avgRt);
            tSpanStatInfo.setQps(divide(count, collectionIntervalMs / 1000));
            tSpanStatInfo.setSlowCount(slowCount);

            return tSpanStatInfo;
        }

        return null;
    }

    /**
     * Every 5 s, reads only the compasses registered under the scenario key and sends them at
     * MAJOR level, using the same request path and listener as ReporterJob.
     */
    public class ScenarioReporterJob implements Runnable {

        private EnhancedDataSender dataSender;

        public ScenarioReporterJob(EnhancedDataSender dataSender) {
            if (dataSender == null) {
                throw new NullPointerException("dataSender must not be null");
            }
            this.dataSender = dataSender;
        }

        @Override
        public void run() {
            try {
                // Same arithmetic as ReporterJob but with a fixed 5 s window: at 62.3 s, 62/5*5 =
                // 60, minus 5 gives 55000 ms.
                long startTime = (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) / 5 * 5 - 5) * 1000L;
                TSpanStatBatch tSpanStatBatch = new TSpanStatBatch();
                tSpanStatBatch.setAgentId(ArmsApmConstants.appId);
                tSpanStatBatch.setLicenseKey(licenseKey);


                SortedMap<MetricName, FastCompass> map = armsMetricsFactory.getFastCompasse(AnnotationKey.SCENARIO_K.getName());
                for (Map.Entry<MetricName, FastCompass> entry : map.entrySet()) {
                    TSpanStatInfo tSpanStatInfo = createSpanStatInfo(startTime, entry.getKey(), entry.getValue());
                    if (tSpanStatInfo != null) {
                        // Scenario windows are 5 s whatever collectionIntervalMs is, so the QPS is
                        // taken over 5 s: 5 calls give 1.0.
                        tSpanStatInfo.setQps(divide(tSpanStatInfo.getCount(), scenarioCollectionIntervalMs / 1000));
                        // MAJOR sets these entries apart from ReporterJob's NORMAL ones and the
                        // MSE job's CRITICAL ones.
                        tSpanStatInfo.setLevel(MetricLevel.MAJOR.ordinal());
                        tSpanStatBatch.addToSpanStatBatch(tSpanStatInfo);
                    }
                }


                if (tSpanStatBatch.getSpanStatBatchSize() > 0) {
                    dataSender.request(tSpanStatBatch, agentMetricsSenderListener);
                    if (logger.isInfoEnabled()) {
                        logger.info("send agent metrics.{}", tSpanStatBatch);
                    }
                } else {
                    logger.info("send agent metrics. no metrics.");
                }
            } catch (Exception e) {
                logger.error("ScenarioReporterJob catch exception. ", e);
            }
        }
    }


    /**
     * Runs every second but sends about every fifth run: each run appends the previous second's
     * per-interface stats, plus an aggregate row, to the batch kept in tSpanStatBatch, and that
     * batch is sent and discarded once lastSendSecond reaches mseMetricsCollectionSender. Only
     * run() touches these fields, and the single scheduler thread is what runs it.
     */
    public class MseMetricsReporterJob implements Runnable {
        private MsePopDataSender dataSender;
        /**
         * Counts runs since the last send, not wall-clock seconds; runs that return early below do
         * not advance it.
         */
        private int lastSendSecond = 0;
        private SpanStatInfoBatch tSpanStatBatch;

        public MseMetricsReporterJob(MsePopDataSender dataSender) {
            if (dataSender == null) {
                throw new NullPointerException("dataSender must not be null");
            }
            this.dataSender = dataSender;

        }

        @Override
        public void run() {
            // These two checks sit before the try; runs they stop leave the batch and the counter
            // untouched, so nothing builds up or is sent while either condition holds.
            if (DegradeCenter.degradeMetricsReport()) {
                logger.warn("MSE Metrics Report degraded.");
                return;
            }
            // 仅在edasmsc模式下上报
            if (!"edasmsc".equals(MicroServiceCommonUtil.getAgentMode())) {
                return;
            }

            try {
                // The previous whole second: at 1000.7 s this gives 999000 ms.
                long startTime = (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) / 1 * 1 - 1) * 1000L;

                // A new batch is created only on the first run or after the last one was sent; its
                // identity fields are set once and kept while entries pile up over several runs.
                if (tSpanStatBatch == null){
                    tSpanStatBatch =  new SpanStatInfoBatch();
                    tSpanStatBatch.setMseAppId(MicroServiceCommonUtil.getAppId());
                    tSpanStatBatch.setMseLicenseKey(MicroServiceCommonUtil.getTenantId());
                    tSpanStatBatch.setAgentId(ArmsApmConstants.appId);
                    tSpanStatBatch.setLicenseKey(licenseKey);
                }
                SortedMap<MetricName, FastCompass> map = armsMetricsFactory.getFastCompasse(AnnotationKey.MSE_METRICS_K.getName());


                long count = 0, errorCount = 0, slowCount = 0;
                double sumRt = 0, avgRt = 0, qps = 0;
                int num = 0;
                String grayEnv = null;
                String rootIp = null;

                for (Map.Entry<MetricName, FastCompass> entry : map.entrySet()) {
                    SpanStatInfo tSpanStatInfo = createSpanStatInfoPojo(startTime, entry.getKey(), entry.getValue());
                    if (tSpanStatInfo != null) {
                        // With one-second buckets the QPS equals the count: 7 calls give 7.0.
                        tSpanStatInfo.setQps(divide(tSpanStatInfo.getCount(), 1));
                        // Only rpcType 0 and 8 entries feed the aggregate totals, but every
                        // non-null entry is still offered to the batch on its own.
                        if (tSpanStatInfo.getRpcType() == 0 || tSpanStatInfo.getRpcType() == 8) {
                            count += tSpanStatInfo.getCount();
                            errorCount += tSpanStatInfo.getErrCount();
                            slowCount += tSpanStatInfo.getSlowCount();

                            sumRt += tSpanStatInfo.getSumRt();
                            avgRt += tSpanStatInfo.getAvgRt();

                            qps += tSpanStatInfo.getQps();
                            num++;
                        }
                        tSpanStatInfo.setLevel(MetricLevel.CRITICAL.ordinal());
                        // Once the batch holds mseTSpanStatInfoBatchMaxSize entries, later entries
                        // from this and following runs are logged and dropped until the batch is
                        // sent.
                        if (tSpanStatBatch.getSpanStatBatchSize() < mseTSpanStatInfoBatchMaxSize) {
                            tSpanStatBatch.addToSpanStatBatch(tSpanStatInfo);
                        } else {
                            logger.error("tSpanStatBatch size max than mseTSpanStatInfoBatchMaxSize ");
                        }

                        // After the loop, grayEnv and rootIp hold the values of the last non-null
                        // entry in the sorted map's order, and the aggregate row carries those
                        // values.
                        Map<String, String> tags = entry.getKey().getTags();
                        grayEnv = tags.get("grayEnv");
                        tSpanStatInfo.setGrayEnv(grayEnv);
                        rootIp = tSpanStatInfo.getRootIp();
                    }
                }
                // The aggregate row needs at least one rpcType 0 or 8 entry, a positive total
                // count and a non-empty rootIp. Its avgRt is the plain mean of the entries'
                // averages, not weighted by count: entries averaging 10.0 over 1 call and 30.0
                // over 9 calls give 20.0.
                if (num > 0 && count > 0 && !StringUtils.isEmpty(rootIp)) {
                    // 全部聚合信息输出Avg
                    SpanStatInfo tSpanStatInfo = allInterfaceStatInfo(count, errorCount, slowCount, sumRt, avgRt, qps, num, rootIp);
                    tSpanStatInfo.setTimestamp(startTime);
                    tSpanStatInfo.setGrayEnv(grayEnv);
                    if (tSpanStatBatch.getSpanStatBatchSize() < mseTSpanStatInfoBatchMaxSize){
                        tSpanStatBatch.addToSpanStatBatch(tSpanStatInfo);
                    } else {
                        logger.error("tSpanStatBatch size max than mseTSpanStatInfoBatchMaxSize ");
                    }
                }


                // Sends when the batch is non-empty and at least mseMetricsCollectionSender runs
                // have passed. Resetting to 0 before the increment below puts the next send five
                // runs later; if the threshold is reached while the batch is empty, the counter
                // keeps growing and the next non-empty run sends at once.
                if (tSpanStatBatch.getSpanStatBatchSize() > 0 && lastSendSecond >= mseMetricsCollectionSender) {
                    // This send takes no listener, so AgentMetricsSenderListener never counts the
                    // outcome of MSE sends.
                    dataSender.send(tSpanStatBatch);
                    logger.warn("[metrics] mse tSpanStatInfoBatch " + tSpanStatBatch);
                    if (logger.isInfoEnabled()) {
                        logger.info("send mse metrics.{}", tSpanStatBatch);
                    }
                    tSpanStatBatch =null;
                    lastSendSecond = 0;
                } else {
                    logger.warn("send mse metrics. no metrics.");
                }

                lastSendSecond++;


            } catch (Exception e) {
                logger.error("MseMetricsReporterJob catch exception. ", e);
            }
        }
    }

    /**
     * @param num 参与聚合的接口数(用于计算平均rt)
     */
    private SpanStatInfo allInterfaceStatInfo(long count, long errorCount, long slowCount, double sumRt, double avgRt, double qps, int num, String rootIp) {
        // Builds the catch-all row with rpc "*": counts, sumRt and QPS are the totals passed in,
        // and avgRt is the sum of averages divided by num, which the caller's check keeps above
        // zero. The caller sets the timestamp and grayEnv.
        SpanStatInfo tSpanStatInf = new SpanStatInfo();
        tSpanStatInf.setCount(count);
        tSpanStatInf.setErrCount(errorCount);
        tSpanStatInf.setSlowCount(slowCount);
        tSpanStatInf.setAvgRt(avgRt / num);
        tSpanStatInf.setSumRt(sumRt);
        tSpanStatInf.setQps(qps);
        tSpanStatInf.setRpc("*");
        tSpanStatInf.setRootIp(rootIp);
        tSpanStatInf.setMsePid(msePid);
        return tSpanStatInf;
    }

    /**
     * Handles replies to EnhancedDataSender.request: a reply counts as a success only when it
     * deserializes to a TResult whose isSuccess() is true, and every other outcome apart from a
     * thrown exception calls AgentMonitor.recordSendFailed().
     */
    public class AgentMetricsSenderListener implements FutureListener<ResponseMessage> {
        /**
         * Logs under the listener's own class name rather than the sender's.
         */
        private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

        @Override
        public void onComplete(Future<ResponseMessage> future) {
            try {
                if (future != null && future.isSuccess()) {
                    TBase<?, ?> tbase = deserialize(future);
                    // A null deserialization result fails this instanceof test and is reported as
                    // an invalid class.
                    if (tbase instanceof TResult) {
                        TResult result = (TResult) tbase;
                        if (result.isSuccess()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("send agent metrics success.");
                            }
                            return;
                        } else {
                            AgentMonitor.recordSendFailed();
                            if (logger.isErrorEnabled()) {
                                logger.error("send agent metrics failed.  " + result.getMessage());
                            }
                        }
                    } else {
                        AgentMonitor.recordSendFailed();
                        if (logger.isWarnEnabled()) {
                            logger.warn("Invalid Class. {}", tbase);
                        }
                    }
                } else {
                    // 发送失败
                    AgentMonitor.recordSendFailed();

                    logger.error("send agent metrics: future is null or future.isSuccess is false.");
                    if (future != null) {
                        logger.error("fail reason: {}", future.getCause());
                    }
                }
            } catch (Exception e) {
                // Exceptions here, for example from deserialization, are only logged and are not
                // counted as failed sends.
                logger.warn("request fail. caused:{}", e.getMessage());
            }
        }

        /**
         * Reads the raw reply bytes from the completed future and decodes them with the default
         * header-aware Thrift deserializer; it is called only after isSuccess() is true, so
         * getResult() holds a reply.
         */
        private TBase<?, ?> deserialize(Future<ResponseMessage> future) {
            ResponseMessage responseMessage = future.getResult();
            byte[] message = responseMessage.getMessage();
            return SerializationUtils.deserialize(message, HeaderTBaseDeserializerFactory.DEFAULT_FACTORY, null);
        }

    }
}

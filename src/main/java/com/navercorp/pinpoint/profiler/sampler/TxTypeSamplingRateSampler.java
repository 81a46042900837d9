/*
 * Decides per transaction type whether a trace is sampled, counting samples within a fixed
 * aggregation window whose per-type counters live in the shared TxTypeStatsHolder.INSTANCE stats
 * and are reset by isSampling(String) once the window has elapsed. A new type is always sampled
 * once; after that, every samplingRate-th call is taken, up to a per-type cap and a global cap.
 * High-latency sampling resolves a threshold from a tier-plus-type key, then the tier, then the
 * global value, and caches it per key. Appending rules let a slow trace arm sampling of the next
 * few requests with the same type and URI for a time window. Configuration is read once in the
 * constructor, plus two environment variables for the appending rules.
 */
package com.navercorp.pinpoint.profiler.sampler;

import com.navercorp.pinpoint.bootstrap.config.IConfig;
import com.navercorp.pinpoint.bootstrap.sampler.Sampler;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.common.util.MathUtils;
import com.navercorp.pinpoint.guava.RangeSet;
import com.navercorp.pinpoint.profiler.context.TxTypeStats;
import com.navercorp.pinpoint.profiler.context.TxTypeStatsHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TxTypeSamplingRateSampler implements Sampler {

    private static PLogger LOGGER = PLoggerFactory.getLogger(TxTypeSamplingRateSampler.class.getName());

    // 默认聚合窗口60s
    public static final int DEFAULT_AGG_WINDOW_IN_MSEC = 60000;
    // 控制每分钟每种业务类型的采样数
    public static final int DEFAULT_MAX_SAMPLING_PER_TX_TYPE_COUNT = 50;
    // 控制异常堆栈上报数量
    public static final int DEFAULT_MAX_SAMPLING_ERR_PER_TX_TYPE_COUNT = 10;
    // 控制单进程单分钟的总采样数
    public static final int DEFAULT_MAX_SAMPLING_COUNT = 1000;
    // 控制每种业务类型的采样率
    public static final int DEFAULT_RATE_PER_TX_TYPE = 10;
    public static final int DEFAULT_MAX_LATE_UNIQ_TX_TYPES_SAMPLING_COUNT = 50;
    public static final int HIGH_LATENCY_TX_THRESHOLD_IN_MSEC = 5000;

    /**
     * Start of the current aggregation window; isSampling(String) moves it forward once
     * aggWindowInMSec has passed.
     */
    private long startTime;

    /**
     * Samples taken in the current window, compared against maxSamplingCount and reset to 0 with
     * each new window.
     */
    private final AtomicInteger totalSampledTxCount = new AtomicInteger();
    private final AtomicInteger lateUniqTxTypesSamplingCount = new AtomicInteger();

    /**
     * Keyed by "txType|uri" from combineTxTypeAndURI; a rule stays here until a lookup after its
     * expiry removes it.
     */
    private final ConcurrentHashMap<String, appendingRule> appendingRuleMap = new ConcurrentHashMap<String, TxTypeSamplingRateSampler.appendingRule>();
    /**
     * Every samplingRate-th call of a known type is sampled, e.g. 10 means calls 10, 20, 30 and so
     * on.
     */
    private int samplingRate;
    private int maxSamplingPerTxTypeCount;
    private int maxSamplingErrorsPerTxTypeCount;
    private int maxSamplingCount;
    private int aggWindowInMSec;
    private int maxLateUniqTxTypesSamplingCount;
    private int highLatencyTxThreshold;
    private boolean samplingHighLatencyTxEnabled;
    /**
     * Cache of resolved thresholds keyed "tier.txType"; entries are never removed, so a config
     * change is not seen for a key already looked up.
     */
    private Map<String, Integer> latencyThresholdsMap = new ConcurrentHashMap<String, Integer>();

    private IConfig profilerConfig;

    // txType为空的日志只输出一次
    private static AtomicBoolean nullTxTypeLogged = new AtomicBoolean(false);

    /**
     * startTime is set before loadConfig, so the first window starts at construction.
     */
    public TxTypeSamplingRateSampler(IConfig profilerConfig) {
        this.startTime = System.currentTimeMillis();
        this.profilerConfig = profilerConfig;
        loadConfig();
    }

    /**
     * Parameters read through readConfigPositiveIntParam fall back to their default when below 1,
     * while maxSamplingCount, the error cap and the late cap are read as is, which lets -1 disable
     * them.
     */
    private void loadConfig() {
        samplingRate = readConfigPositiveIntParam(profilerConfig, "profiler.sampling.txtype.rate", DEFAULT_RATE_PER_TX_TYPE);
        aggWindowInMSec = readConfigPositiveIntParam(profilerConfig, "profiler.sampling.aggr.window", DEFAULT_AGG_WINDOW_IN_MSEC);
        maxSamplingCount = profilerConfig.readInt("profiler.sampling.max.count", DEFAULT_MAX_SAMPLING_COUNT);
        maxSamplingPerTxTypeCount = readConfigPositiveIntParam(profilerConfig, "profiler.sampling.txtype.max.count", DEFAULT_MAX_SAMPLING_PER_TX_TYPE_COUNT);
        // Keeps the per-type cap within the global cap, e.g. per-type 2000 with global 1000
        // becomes 1000.
        if (maxSamplingCount != -1 && maxSamplingPerTxTypeCount > maxSamplingCount) {
            LOGGER.warn("profiler.sampling.txtype.max.count can't be greater than profiler.sampling.txtype.max.count");
            maxSamplingPerTxTypeCount = maxSamplingCount;
        }
        maxSamplingErrorsPerTxTypeCount = profilerConfig.readInt("profiler.sampling.txtype.err.max.count", DEFAULT_MAX_SAMPLING_ERR_PER_TX_TYPE_COUNT);
        maxLateUniqTxTypesSamplingCount = profilerConfig.readInt("profiler.sampling.txtype.late.max.count", DEFAULT_MAX_LATE_UNIQ_TX_TYPES_SAMPLING_COUNT);

        samplingHighLatencyTxEnabled = profilerConfig.readBoolean("profiler.sampling.tx.abnormal.latency.enabled", false);
        // Also the fallback of the appending rules, which apply with high-latency sampling off too.
        highLatencyTxThreshold = readConfigPositiveIntParam(profilerConfig, "profiler.sampling.tx.abnormal.latency", HIGH_LATENCY_TX_THRESHOLD_IN_MSEC);
        // A value above 10 is capped at 10; a non-numeric value makes Integer.parseInt throw out
        // of the constructor.
        if (System.getenv("APM_ADDED_NUM") != null && !System.getenv("APM_ADDED_NUM").isEmpty())
            appendingCollectionNum = Integer.parseInt(System.getenv("APM_ADDED_NUM")) <= 10 ? Integer.parseInt(System.getenv("APM_ADDED_NUM")) : 10;
        // Window length in minutes, used by addAppendingRule; the same parsing failure applies
        // here.
        if (System.getenv("APM_ADDED_TIME_WINDOW") != null && !System.getenv("APM_ADDED_TIME_WINDOW").isEmpty())
            appendingCollectionTimeWindow = Integer.parseInt(System.getenv("APM_ADDED_TIME_WINDOW"));
    }

    /**
     * Example: a configured 0 or -5 logs a warning and returns defValue; 1 and above are returned
     * unchanged.
     */
    private int readConfigPositiveIntParam(IConfig profilerConfig, String paramName, int defValue) {
        int value = profilerConfig.readInt(paramName, defValue);
        if (value < 1) {
            LOGGER.warn(paramName + " parameter should have a positive value, using " + defValue + " instead");
            value = defValue;
        }
        return value;
    }

    @Override
    public boolean isSampling(String txType) {
        // Window rollover: resets the shared per-type stats and both window counters together, so
        // all caps restart from zero.
        if (System.currentTimeMillis() - startTime > aggWindowInMSec) {
            // start new sampling
            startTime = System.currentTimeMillis();
            TxTypeStatsHolder.INSTANCE.getStats().reset();
            totalSampledTxCount.set(0);
            lateUniqTxTypesSamplingCount.set(0);
        }
        // txType为空时直接采样
        if (txType == null){
            // The flag is static and set with getAndSet, so only one call across all instances
            // logs the stack trace.
            if (!nullTxTypeLogged.getAndSet(true)) {
                LOGGER.error("the txtype is null ",new RuntimeException());
            }
            return true;
        }
        // new txType
        if (TxTypeStatsHolder.INSTANCE.getStats().isNewTxtype(txType)) {
            // A new type counts toward the global total but is sampled even when that total is
            // already at or over the cap.
            totalSampledTxCount.incrementAndGet();
            TxTypeStatsHolder.INSTANCE.getStats().putIfAbsent(txType);
            // sample first txType without any limiting
            return true;
        }

        // A value of -1 for maxSamplingCount disables the global cap. The total grows with every
        // sample, on the new-txType path above and by rate below.
        final boolean shouldThrottle = ((maxSamplingCount != -1) && (totalSampledTxCount.get() >= maxSamplingCount));
        if (shouldThrottle) {
            LOGGER.debug("NoCallChain: Global quotes are exceeded");
            return false;
        }
        // 判断当前txType是否需要采样
        final TxTypeStats.TxTypeCounters counters = TxTypeStatsHolder.INSTANCE.getStats().get(txType);
        if (isSampling(counters)) {
            totalSampledTxCount.incrementAndGet();
            return true;
        }
        return false;
    }

    // 按采样率和每种业务类型的采样上限判断是否采样
    private boolean isSampling(TxTypeStats.TxTypeCounters counters) {
        // totalCount is incremented on every call that reaches here, sampled or not, so it drives
        // the rate test below.
        final int txCount = MathUtils.fastAbs(counters.totalCount.incrementAndGet());
        int txTypeSampling = txCount % samplingRate;
        // With rate 10 and per-type cap 50: txCount 490 gives 491/10 = 49 < 50 and 490 % 10 = 0,
        // so sampled; txCount 500 gives 501/10 = 50, so refused, capping rate samples at 49 per
        // window.
        return (txCount + 1) / samplingRate < maxSamplingPerTxTypeCount && (txTypeSampling == 0);
    }

    @Override
    public boolean isSamplingOnErrorSuppressed(String txType) {
        // -1 disables error throttling; an unknown type, with null counters below, is also never
        // suppressed.
        if (maxSamplingErrorsPerTxTypeCount == -1) {
            return false; // no throttling, continue sampling on error
        }
        final TxTypeStats.TxTypeCounters txCounters = TxTypeStatsHolder.INSTANCE.getStats().get(txType);
        if (null != txCounters) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("CallChain: isSamplingOnErrorSuppressed=" + txCounters.errCount.get() + " for txType=" + txType);
            }
            // Strictly greater: with a cap of 10, an errCount of 10 still samples and 11
            // suppresses.
            return txCounters.errCount.get() > (maxSamplingErrorsPerTxTypeCount);
        }
        return false;
    }

    @Override
    public boolean isSamplingHighLatency(String tier, String txType, long selfLatency) {
        // isHighLatencySuppressed may register a new type in the shared stats, so a later
        // isSampling(String) call no longer sees it as new.
        if (!samplingHighLatencyTxEnabled || isHighLatencySuppressed(txType)) {
            return false;
        }
        // tier must not be null; e.g. "Web:Order" becomes "web.order", matching the dotted config
        // keys.
        tier = tier.toLowerCase().replace(":",".");
        if (txType == null) {
            // With no txType the tier threshold is read from config on every call and not cached.
            Integer tierLevelThreshold = getTierLevelThreshold(tier);
            return selfLatency >= tierLevelThreshold;
        }

        final String mapKey = tier + "." + txType;
        Integer latencyThreshold = latencyThresholdsMap.get(mapKey);
        if (null == latencyThreshold) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No tx high latency threshold is found, trying to get value from {} parameter", "profiler.sampling.tx.latency.threshold." + mapKey);
            }
            // Example: tier "web.order" and type "pay" read
            // "profiler.sampling.tx.latency.threshold.web.order.pay", then the tier key, then the
            // global threshold (default 5000).
            latencyThreshold = profilerConfig.readInt("profiler.sampling.tx.latency.threshold." + mapKey, -1);
            if (-1 == latencyThreshold) {
                latencyThreshold = getTierLevelThreshold(tier);
            }
            latencyThresholdsMap.put(mapKey, latencyThreshold);
            LOGGER.debug("Put latencyThresholds ====" + latencyThreshold);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("tx high latency threshold is found in the map:{}", latencyThreshold);
            }
        }
        LOGGER.debug("TimeElepse :" + selfLatency);
        // Inclusive: a self latency of 5000 against a threshold of 5000 is sampled.
        return (selfLatency >= latencyThreshold);
    }

    @Override
    public boolean isSamplingHighLatency(String tier, String txType, long traceStartTime, RangeSet rpcDurations) {
        // Self latency excludes time covered by rpcDurations.timeRange(), e.g. a trace started
        // 8000 ms ago with 3500 ms of RPC time gives 4500, below a 5000 threshold.
        final long selfLatency = System.currentTimeMillis() - traceStartTime - rpcDurations.timeRange();
        return isSamplingHighLatency(tier, txType, selfLatency);
    }

    private boolean isHighLatencySuppressed(String txType) {
        if (!samplingHighLatencyTxEnabled) {
            return true;
        }
        // -1 disables the late cap; a null txType is never suppressed either.
        if (maxLateUniqTxTypesSamplingCount == -1) {
            return false; // no throttling
        }
        if (txType == null) {
            return false;
        }
        // new txType
        if (TxTypeStatsHolder.INSTANCE.getStats().isNewTxtype(txType)) {
            // Registers the type so that its first slow trace is sampled without consulting
            // latentCount.
            TxTypeStatsHolder.INSTANCE.getStats().putIfAbsent(txType);
            // sample first txType without any limiting
            return false;
        }
        final TxTypeStats.TxTypeCounters counters = TxTypeStatsHolder.INSTANCE.getStats().get(txType);
        return (counters.latentCount.get() >= (maxLateUniqTxTypesSamplingCount));
    }

    /**
     * Reads the config on every call; callers needing a stable value cache it themselves.
     */
    private Integer getTierLevelThreshold(String tier) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("No tx high latency threshold is configured, trying to get value from {} parameter", "profiler.sampling.tx.latency.threshold." + tier);
        }
        // -1 marks an unconfigured tier, which falls back to the global threshold.
        Integer thresholdLatency = profilerConfig.readInt("profiler.sampling.tx.latency.threshold." + tier, -1);
        if (-1 == thresholdLatency) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No tier high latency threshold is configured, setting global default value");
            }
            thresholdLatency = highLatencyTxThreshold;
        }
        return thresholdLatency;
    }

    @Override
    public boolean isSamplingOnErrorEnabled(String txType) {
        // Returns true for every txType, including null.
        return true;
    }

    /**
     * Field initializers run before the constructor body, so these defaults are overwritten by
     * loadConfig when the environment variables are set; with 0, addAppendingRule never creates
     * rules.
     */
    private int appendingCollectionNum = 0;
    private int appendingCollectionTimeWindow = 5;

    @Override
    public void addAppendingRule(String tier, String txType, String uri, long traceStartTime) {
        String txTypeAndURI = combineTxTypeAndURI(txType, uri);
        // The trace must exceed the tier threshold strictly, and a rule for the key, even a
        // finished one, blocks a new rule until a lookup after its expiry removes it.
        if (appendingCollectionNum > 0 && (System.currentTimeMillis() - traceStartTime) > getTierLevelThreshold(tier.toLowerCase().replace(":", ".")) && !appendingRuleMap.containsKey(txTypeAndURI)) {
            LOGGER.debug("addAppendingRule: {}", txTypeAndURI);
            // Example: with 3 requests and a 5 minute window the rule expires 300000 ms after
            // creation and admits 3 requests.
            appendingRuleMap.put(txTypeAndURI, new appendingRule(System.currentTimeMillis(), System.currentTimeMillis() + appendingCollectionTimeWindow * 60 * 1000, new AtomicInteger(appendingCollectionNum)));
        }
    }

    @Override
    public boolean isSamplingOnAppendingRule(String txType, String uri) {
        String txTypeAndURI = combineTxTypeAndURI(txType, uri);
        //命中规则之后执行的逻辑
        appendingRule appendingRule = appendingRuleMap.get(txTypeAndURI);
        if (appendingRule != null) {
            LOGGER.debug("rule is: {}, currentTimeMillis: {}", appendingRule, System.currentTimeMillis());
            //规则是否过期
            if (System.currentTimeMillis() < appendingRule.getExpirationTime())
            {
                //规则是否完成
                if(appendingRule.isFinished()) return false;
                //规则处理请求的次数递减
                int left = appendingRule.getLeftCount().decrementAndGet();
                if(left <= 0)
                    appendingRule.setFinished(true);
                // A count driven below zero by concurrent callers fails this test, so no more than
                // the initial count is admitted.
                if (left >= 0) 
                    return true;
            } else
                appendingRuleMap.remove(txTypeAndURI);
        }
        return false;
    }

    private String combineTxTypeAndURI(String txType, String uri) {
        // Example: ("order", "/pay") gives "order|/pay"; a null txType makes the StringBuilder
        // constructor throw NullPointerException, while a null uri is appended as "null".
        StringBuilder builder = new StringBuilder(txType);
        builder.append("|").append(uri);
        return builder.toString();
    }

    @Override
    public String toString() {
        return "TxTypeSamplingRateSampler{"
                + "totalSampledTxCount=" + totalSampledTxCount
                + ", lateUniqTxTypesSamplingCount=" + lateUniqTxTypesSamplingCount
                + ", samplingRate=" + samplingRate
                + ", maxSamplingPerTxTypeCount=" + maxSamplingPerTxTypeCount
                + ", maxSamplingCount=" + maxSamplingCount
                + ", aggWindowInMSec=" + aggWindowInMSec
                + ", maxLateUniqTxTypesSamplingCount=" + maxLateUniqTxTypesSamplingCount
                + '}';
    }

    /**
     * Per-key state of one appending rule: an expiry time, a shared countdown of remaining
     * requests and a finished flag set when the countdown reaches zero.
     */
    private class appendingRule {
        private long startTime;
        private long expirationTime;
        /**
         * Starts at the configured request count and is decremented once per matching
         * isSamplingOnAppendingRule call.
         */
        private AtomicInteger leftCount;
        /**
         * Once true, matching requests are refused until the rule expires and is removed.
         */
        private boolean isFinished;

        public appendingRule(long startTime, long expirationTime, AtomicInteger leftCount) {
            this.startTime = startTime;
            this.expirationTime = expirationTime;
            this.leftCount = leftCount;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getExpirationTime() {
            return expirationTime;
        }

        public void setExpirationTime(long expirationTime) {
            this.expirationTime = expirationTime;
        }

        public AtomicInteger getLeftCount() {
            return leftCount;
        }

        public void setLeftCount(AtomicInteger leftCount) {
            this.leftCount = leftCount;
        }

        public boolean isFinished() {
            return isFinished;
        }

        public void setFinished(boolean finished) {
            isFinished = finished;
        }

        @Override
        public String toString() {
            return "appendingRule{" +
                    "startTime=" + startTime +
                    ", expirationTime=" + expirationTime +
                    ", leftCount=" + leftCount +
                    ", isFinished=" + isFinished +
                    '}';
        }
    }
}

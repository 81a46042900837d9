/*
 * Turns a batch of agent statistics samples into tagged metrics under one fixed namespace,
 * collected in a single TMetrics that the constructor fills and getMetrics hands back. For each
 * sample the constructor emits one CPU metric, one thread metric and a list of memory and
 * garbage-collection metrics, each stamped with the sample's timestamp. Every metric's tag starts
 * from the same identity dimensions taken from the agent information. It then adds a metricType
 * dimension, plus a poolName for memory pools or a gcType for collections. A sample section that
 * is absent is logged and skipped, so it never fails the batch.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

import com.huawei.apm.thrift.TData;
import com.huawei.apm.thrift.TDimension;
import com.huawei.apm.thrift.TMetric;
import com.huawei.apm.thrift.TMetricTag;
import com.huawei.apm.thrift.TMetrics;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.common.util.JvmUtils;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.thrift.dto.TAgentStat;
import com.navercorp.pinpoint.thrift.dto.TCpuLoad;
import com.navercorp.pinpoint.thrift.dto.TJvmGc;
import com.navercorp.pinpoint.thrift.dto.TJvmGcDetailed;
import com.navercorp.pinpoint.thrift.dto.TThreadSummary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AgentStatsMetric {
    private PLogger logger = PLoggerFactory.getLogger(AgentStatsMetric.class);
    /**
     * Within this class only the constructor adds to it, and getMetrics hands out this same
     * instance.
     */
    private TMetrics metrics = new TMetrics();

    /**
     * Namespace placed on every metric tag; the four strings after it are the value-type labels
     * attached to each data point.
     */
    private final String NAMESPACE = "PAAS.JVM";
    private final String DOUBLE = "double";
    private final String INT = "int";
    private final String LONG = "long";
    private final String FLOAT = "float";

    /**
     * Samples are processed in list order, so metrics come out in sample order and, within a
     * sample, as CPU, then threads, then memory and collection; an empty list leaves the metrics
     * empty.
     */
    public AgentStatsMetric(AgentInformation agentInformation, List<TAgentStat> agentStats) {
        for (TAgentStat agentStat : agentStats) {
            // A missing section only skips that metric family for this sample; the other families
            // of the same sample are still emitted.
            if (agentStat.getCpuLoad() != null) {
                metrics.addToMetrics(getCpuLoad(agentStat.getCpuLoad(), agentInformation, agentStat.getTimestamp()));
            } else {
                logger.error("[jvm metric] unsupport jvm version cpu metric " + JvmUtils.getType() + " version " + JvmUtils.getVersion());
            }

            if (agentStat.getThreadSummary() != null) {
                metrics.addToMetrics(getThreadInfo(agentStat.getThreadSummary(), agentInformation, agentStat.getTimestamp()));
            } else {
                logger.error("[jvm metric] unsupport jvm version thread metric " + JvmUtils.getType() + " version " + JvmUtils.getVersion());
            }

            if (agentStat.getGc() != null) {
                // Adds the memory and collection metrics one at a time, keeping the order in which
                // getJVMGCMetric built them.
                for (TMetric memoryGCMetric : getJVMGCMetric(agentStat.getGc(), agentInformation, agentStat.getTimestamp())) {
                    metrics.addToMetrics(memoryGCMetric);
                }

            } else {
                logger.error("[jvm metric] unsupport jvm version gc metric " + JvmUtils.getType() + " version " + JvmUtils.getVersion());
            }
        }
    }

    /**
     * Returns three dimensions (appId, resourceId, tier) outside the PaaS environment and six
     * inside it, with tier last in both cases. Arrays.asList gives a fixed-size list, so every
     * caller copies it into an ArrayList before appending its own dimensions; adding to it
     * directly would throw UnsupportedOperationException.
     */
    private List<TDimension> getBasicDimensions(AgentInformation agentInformation) {
        TDimension appId = new TDimension("appId", agentInformation.getAppId());
        TDimension resourceId = new TDimension("resourceId", agentInformation.getResourceId());
        TDimension tier = new TDimension("tier", agentInformation.getTierWithIdentifyingPort());

        if (PinpointArgumentAnalyzer.isPaaSEnv()) {
            TDimension clusterId = new TDimension("clusterId", agentInformation.getClusterKey());
            TDimension nameSpace = new TDimension("nameSpace", agentInformation.getNamespace());
            TDimension podID = new TDimension("podID", agentInformation.getPodId());
            return Arrays.asList(appId, resourceId, clusterId, nameSpace, podID, tier);
        } else {
            return Arrays.asList(appId, resourceId, tier);
        }
    }

    /**
     * Builds one metric of seven integer counts. Several output names differ from the summary
     * fields they read: the exec thread count is published as connectionCount and the active count
     * as keepAlive.
     */
    private TMetric getThreadInfo(TThreadSummary threadSummary, AgentInformation agentInformation, long timestamp) {
        List<TDimension> dimensions = new ArrayList<>(getBasicDimensions(agentInformation));
        dimensions.add(new TDimension("metricType", "threadInfo"));

        TData total = new TData(null, "total", INT, threadSummary.getThreadCount());
        TData connectionCount = new TData(null, "connectionCount", INT, threadSummary.getExecThreadCount());
        TData keepAlive = new TData(null, "keepAlive", INT, threadSummary.getActiveThreadCount());
        TData idleCount = new TData(null, "idleCount", INT, threadSummary.getIdleThreadCount());
        TData busyCount = new TData(null, "hogging", INT, threadSummary.getHoggingThreadCount());
        TData slowCount = new TData(null, "stuck", INT, threadSummary.getStuckThreadCount());
        TData deadLockCount = new TData(null, "deadlocks", INT, threadSummary.getDeadlockThreadCount());

        return new TMetric(new TMetricTag(NAMESPACE, dimensions), Arrays.asList(total, connectionCount, keepAlive, idleCount, busyCount, slowCount, deadLockCount), timestamp);
    }

    /**
     * Returns the accumulated instance itself, so changes made by the caller show up in this
     * object.
     */
    public TMetrics getMetrics() {
        return metrics;
    }

    /**
     * Builds the memory and collection metrics for one sample in a fixed order: the total, heap
     * and nonHeap pools, then the full-collection counts. Only when detailed data is present does
     * it add the minor-collection counts and the codeCache, edenSpace, survivorSpace and
     * tenuredSpace pools, plus the optional permSpace and metaSpace pools. That gives four metrics
     * without detail and nine to eleven with it.
     */
    private List<TMetric> getJVMGCMetric(TJvmGc jvmGc, AgentInformation agentInformation, long timestamp) {
        // The pool metrics share this base, which carries metricType jvmMemory. Each pool copies
        // it before adding its own poolName, so one pool's name never leaks into another pool's
        // tag.
        List<TDimension> basicDimensions = new ArrayList<>(getBasicDimensions(agentInformation));
        basicDimensions.add(new TDimension("metricType", "jvmMemory"));

        List<TMetric> memoryMetrics = new ArrayList<>();
        List<TDimension> allDimensions = new ArrayList<>();

        allDimensions.addAll(basicDimensions);
        allDimensions.add(new TDimension("poolName", "total"));

        // Sizes arrive in bytes and are published as megabytes with two decimals; a negative size
        // is published as -1.
        TData totalMemoryInit = new TData(null, "init", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryTotalInit()));
        TData totalMemoryMax = new TData(null, "max", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryTotalMax()));
        TData totalMemoryUsed = new TData(null, "used", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryTotalUsed()));
        TData totalMemoryCommitted = new TData(null, "committed", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryTotalCommitted()));

        // The rate compares used against max, not committed, and carries a Percent unit; every
        // other value here has a null unit.
        TData totalMemoryUsageRate = new TData("Percent", "usageRate", FLOAT, getUsageRate(jvmGc.getJvmMemoryTotalUsed(), jvmGc.getJvmMemoryTotalMax()));

        // The total, heap, nonHeap and codeCache pools list their values as committed, max, init,
        // used, rate. The edenSpace, survivorSpace, tenuredSpace, permSpace and metaSpace pools
        // list them as init, max, used, committed, rate.
        memoryMetrics.add(new TMetric(new TMetricTag(NAMESPACE, allDimensions),
                Arrays.asList(totalMemoryCommitted, totalMemoryMax, totalMemoryInit, totalMemoryUsed, totalMemoryUsageRate), timestamp));

        List<TDimension> heapDimensions = new ArrayList<>();

        heapDimensions.addAll(basicDimensions);
        heapDimensions.add(new TDimension("poolName", "heap"));

        TData heapMemoryInit = new TData(null, "init", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryHeapInit()));
        TData heapMemoryMax = new TData(null, "max", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryHeapMax()));
        TData heapMemoryUsed = new TData(null, "used", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryHeapUsed()));
        TData heapMemoryCommitted = new TData(null, "committed", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryHeapCommitted()));

        TData heapMemoryUsageRate = new TData("Percent", "usageRate", FLOAT, getUsageRate(jvmGc.getJvmMemoryHeapUsed(), jvmGc.getJvmMemoryHeapMax()));

        memoryMetrics.add(new TMetric(new TMetricTag(NAMESPACE, heapDimensions),
                Arrays.asList(heapMemoryCommitted, heapMemoryMax, heapMemoryInit, heapMemoryUsed, heapMemoryUsageRate), timestamp));


        List<TDimension> noHeapDimensions = new ArrayList<>();

        noHeapDimensions.addAll(basicDimensions);
        noHeapDimensions.add(new TDimension("poolName", "nonHeap"));

        TData nonHeapMemoryInit = new TData(null, "init", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryNonHeapInit()));
        TData nonHeapMemoryMax = new TData(null, "max", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryNonHeapMax()));
        TData nonHeapMemoryUsed = new TData(null, "used", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryNonHeapUsed()));
        TData nonHeapMemoryCommitted = new TData(null, "committed", DOUBLE, formatMemory2M(jvmGc.getJvmMemoryNonHeapCommitted()));

        TData nonHeapMemoryUsageRate = new TData("Percent", "usageRate", FLOAT, getUsageRate(jvmGc.getJvmMemoryNonHeapUsed(), jvmGc.getJvmMemoryNonHeapMax()));

        memoryMetrics.add(new TMetric(new TMetricTag(NAMESPACE, noHeapDimensions),
                Arrays.asList(nonHeapMemoryCommitted, nonHeapMemoryMax, nonHeapMemoryInit, nonHeapMemoryUsed, nonHeapMemoryUsageRate), timestamp));

        // The collection metrics start from a fresh copy of the identity dimensions rather than
        // from basicDimensions, so they carry metricType fullGC instead of jvmMemory.
        List<TDimension> fullGCDimensions = new ArrayList<>(getBasicDimensions(agentInformation));

        fullGCDimensions.add(new TDimension("metricType", "fullGC"));

        // The collector type enum's name becomes the gcType value; a null type would throw
        // NullPointerException here.
        fullGCDimensions.add(new TDimension("gcType", jvmGc.getType().name()));

        List<TData> datas = new ArrayList<>();
        // The full-collection count and time are the old-generation counters, published as longs
        // exactly as received.
        datas.add(new TData(null, "count", LONG, jvmGc.getJvmGcOldCount()));
        datas.add(new TData(null, "time", LONG, jvmGc.getJvmGcOldTime()));

        memoryMetrics.add(new TMetric(new TMetricTag(NAMESPACE, fullGCDimensions), datas, timestamp));

        // Without detailed data the method stops after the four metrics above; minor collections
        // and the per-space pools are reported only when this is present.
        TJvmGcDetailed jvmGcDetailed = jvmGc.getJvmGcDetailed();
        if (jvmGcDetailed != null) {
            List<TDimension> minorGCDimensions = new ArrayList<>(getBasicDimensions(agentInformation));

            minorGCDimensions.add(new TDimension("metricType", "minorGC"));

            minorGCDimensions.add(new TDimension("gcType", jvmGc.getType().name()));

            List<TData> minorGCDatas = new ArrayList<>();

            minorGCDatas.add(new TData(null, "count", LONG, jvmGcDetailed.getJvmGcNewCount()));
            minorGCDatas.add(new TData(null, "time", LONG, jvmGcDetailed.getJvmGcNewTime()));

            memoryMetrics.add(new TMetric(new TMetricTag(NAMESPACE, minorGCDimensions), minorGCDatas, timestamp));

            List<TDimension> detailMemoryDimensions = new ArrayList<>();

            detailMemoryDimensions.addAll(basicDimensions);

            detailMemoryDimensions.add(new TDimension("poolName", "codeCache"));

            TData codeCacheInit = new TData(null, "init", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolCodeCacheInit()));
            TData codeCacheMax = new TData(null, "max", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolCodeCacheMax()));
            TData codeCacheUsed = new TData(null, "used", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolCodeCacheUsed()));
            TData codeCacheCommitted = new TData(null, "committed", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolCodeCacheCommitted()));
            TData codeCacheUsageRate = new TData("Percent", "usageRate", FLOAT, getUsageRate(jvmGcDetailed.getJvmPoolCodeCacheUsed(), jvmGcDetailed.getJvmPoolCodeCacheMax()));

            memoryMetrics.add(new TMetric(new TMetricTag(NAMESPACE, detailMemoryDimensions),
                    Arrays.asList(codeCacheCommitted, codeCacheMax, codeCacheInit, codeCacheUsed, codeCacheUsageRate), timestamp));

            List<TDimension> edenDimensions = new ArrayList<>();

            edenDimensions.addAll(basicDimensions);

            edenDimensions.add(new TDimension("poolName", "edenSpace"));

            TData edenInit = new TData(null, "init", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolNewGenInit()));
            TData edenMax = new TData(null, "max", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolNewGenMax()));
            TData edenUsed = new TData(null, "used", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolNewGenUsed()));
            TData edenCommitted = new TData(null, "committed", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolNewGenCommitted()));
            TData edenUsageRate = new TData("Percent", "usageRate", FLOAT, getUsageRate(jvmGcDetailed.getJvmPoolNewGenUsed(), jvmGcDetailed.getJvmPoolNewGenMax()));

            memoryMetrics.add(new TMetric(new TMetricTag(NAMESPACE, edenDimensions),
                    Arrays.asList(edenInit, edenMax, edenUsed, edenCommitted, edenUsageRate), timestamp));

            List<TDimension> suvivorDimensions = new ArrayList<>();

            suvivorDimensions.addAll(basicDimensions);

            suvivorDimensions.add(new TDimension("poolName", "survivorSpace"));

            TData suvivorInit = new TData(null, "init", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolSurvivorSpaceInit()));
            TData suvivorMax = new TData(null, "max", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolSurvivorSpaceMax()));
            TData suvivorUsed = new TData(null, "used", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolSurvivorSpaceUsed()));
            TData suvivorCommitted = new TData(null, "committed", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolSurvivorSpaceCommitted()));
            TData suvivorUsageRate = new TData("Percent", "usageRate", FLOAT, getUsageRate(jvmGcDetailed.getJvmPoolSurvivorSpaceUsed(), jvmGcDetailed.getJvmPoolSurvivorSpaceMax()));

            memoryMetrics.add(new TMetric(new TMetricTag(NAMESPACE, suvivorDimensions),
                    Arrays.asList(suvivorInit, suvivorMax, suvivorUsed, suvivorCommitted, suvivorUsageRate), timestamp));

            List<TDimension> tenuredDimensions = new ArrayList<>();

            tenuredDimensions.addAll(basicDimensions);

            tenuredDimensions.add(new TDimension("poolName", "tenuredSpace"));

            TData tenuredInit = new TData(null, "init", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolOldGenInit()));
            TData tenuredMax = new TData(null, "max", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolOldGenMax()));
            TData tenuredUsed = new TData(null, "used", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolOldGenUsed()));
            TData tenuredCommitted = new TData(null, "committed", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolOldGenCommitted()));
            TData tenuredUsageRate = new TData("Percent", "usageRate", FLOAT, getUsageRate(jvmGcDetailed.getJvmPoolOldGenUsed(), jvmGcDetailed.getJvmPoolOldGenMax()));

            memoryMetrics.add(new TMetric(new TMetricTag(NAMESPACE, tenuredDimensions),
                    Arrays.asList(tenuredInit, tenuredMax, tenuredUsed, tenuredCommitted, tenuredUsageRate), timestamp));

            // Each of these two pools is emitted only when its used field was set in the sample,
            // so a sample may carry either one, both or neither.
            if (jvmGcDetailed.isSetJvmPoolPermGenUsed()) {
                List<TDimension> permSpaceDimensions = new ArrayList<>();

                permSpaceDimensions.addAll(basicDimensions);

                permSpaceDimensions.add(new TDimension("poolName", "permSpace"));

                TData permSpaceInit = new TData(null, "init", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolPermGenInit()));
                TData permSpaceMax = new TData(null, "max", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolPermGenMax()));
                TData permSpaceUsed = new TData(null, "used", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolPermGenUsed()));
                TData permSpaceCommitted = new TData(null, "committed", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolPermGenCommitted()));
                TData permSpaceUsageRate = new TData("Percent", "usageRate", FLOAT, getUsageRate(jvmGcDetailed.getJvmPoolPermGenUsed(), jvmGcDetailed.getJvmPoolPermGenMax()));

                memoryMetrics.add(new TMetric(new TMetricTag(NAMESPACE, permSpaceDimensions),
                        Arrays.asList(permSpaceInit, permSpaceMax, permSpaceUsed, permSpaceCommitted, permSpaceUsageRate), timestamp));

            }

            if (jvmGcDetailed.isSetJvmPoolMetaspaceUsed()) {
                List<TDimension> metaSpaceDimensions = new ArrayList<>();

                metaSpaceDimensions.addAll(basicDimensions);

                metaSpaceDimensions.add(new TDimension("poolName", "metaSpace"));

                TData metaSpaceInit = new TData(null, "init", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolMetaspaceInit()));
                TData metaSpaceMax = new TData(null, "max", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolMetaspaceMax()));
                TData metaSpaceUsed = new TData(null, "used", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolMetaspaceUsed()));
                TData metaSpaceCommitted = new TData(null, "committed", DOUBLE, formatMemory2M(jvmGcDetailed.getJvmPoolMetaspaceCommitted()));
                TData metaSpaceUsageRate = new TData("Percent", "usageRate", FLOAT, getUsageRate(jvmGcDetailed.getJvmPoolMetaspaceUsed(), jvmGcDetailed.getJvmPoolMetaspaceMax()));

                memoryMetrics.add(new TMetric(new TMetricTag(NAMESPACE, metaSpaceDimensions),
                        Arrays.asList(metaSpaceInit, metaSpaceMax, metaSpaceUsed, metaSpaceCommitted, metaSpaceUsageRate), timestamp));
            }
        }

        // The constructor adds these in list order, so this order becomes the order of the
        // outgoing metrics.
        return memoryMetrics;
    }

    /**
     * Example: 1572864 bytes divide to exactly 1.5 and publish as 1.5, while 1000000 bytes divide
     * to about 0.9537 and round to 0.95. Zero publishes as 0.0.
     */
    private double formatMemory2M(long size) {
        if (size < 0) {
            return -1d;
        }
        // The scale of 2 with HALF_EVEN rounding keeps two decimals and rounds exact ties to the
        // even digit.
        BigDecimal bg = new BigDecimal((double) size / 1048576d).setScale(2, RoundingMode.HALF_EVEN);
        return bg.doubleValue();
    }

    /**
     * Passes both load values through unchanged as doubles; the metricType value is the literal
     * cupLoad.
     */
    private TMetric getCpuLoad(TCpuLoad cpuLoad, AgentInformation agentInformation, long timestamp) {

        List<TDimension> dimensions = new ArrayList<>(getBasicDimensions(agentInformation));

        dimensions.add(new TDimension("metricType", "cupLoad"));

        TData jvmCpuLoad = new TData(null, "jvm", DOUBLE, cpuLoad.getJvmCpuLoad());

        TData systemCpuLoad = new TData(null, "system", DOUBLE, cpuLoad.getSystemCpuLoad());

        return new TMetric(new TMetricTag(NAMESPACE, dimensions), Arrays.asList(jvmCpuLoad, systemCpuLoad), timestamp);

    }

    /**
     * Returns used as a percentage of max with two decimals, rounded by Math.round, which rounds
     * halves upward.
     */
    private float getUsageRate(long usedSize, long maxSize) {
        if (maxSize <= 0) {
            // no known maximum, so no rate can be computed
            return 0;
        }

        // Scaling the ratio by 10000, rounding, then dividing by 100 keeps two decimals. Used 1
        // and max 3 give 3333.33, which rounds to 3333 and yields 33.33; used 512 and max 2048
        // yield 25.0.
        return (float) (Math.round((usedSize / (double) maxSize) * 10000)) / 100.0f;
    }
}

/*
 * Builds tagged call-count metrics (FastCompass) for spans and span events and attaches them to
 * those objects through their compass setters. startRpcMetrics handles spans of selected rpc
 * types. startLocalCallMetrics sends span events by rpc type to a local-call, database or
 * exception builder. Each builder makes a base tag map, adds the gray-env and scenario tags, and
 * fans that map out over the additional values. It then fetches one compass per resulting map from
 * the main, mse and scenario groups of the shared metric manager. One ConvergenceV4 normalizes rpc
 * names and destination ids; the constructor registers a listener that reconfigures it at runtime,
 * and getFastCompasse reads the registries back.
 */
package com.navercorp.pinpoint.profiler.arms;

import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.IMetricManager;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.MetricRegistry;
import com.alibaba.middleware.tracing.TracingClient;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.common.arms.constants.EnumRpcType;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.ConvergenceV4;
import com.navercorp.pinpoint.common.arms.util.TraceUtil;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.profiler.arms.scenario.TracingSpanContextBean;
import com.navercorp.pinpoint.profiler.arms.scenario.TracingSpanEventContextBean;
import com.navercorp.pinpoint.profiler.context.Span;
import com.navercorp.pinpoint.profiler.context.SpanEvent;
import com.navercorp.pinpoint.rpc.util.MapUtils;
import com.navercorp.pinpoint.thrift.dto.TAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Compasses are looked up by group name and fully tagged MetricName, so two spans whose tag maps
 * are equal resolve to the same entry in the manager.
 */
public class DefaultArmsMetricsFactory implements ArmsMetricsFactory {

    private static final PLogger logger = PLoggerFactory.getLogger(DefaultArmsMetricsFactory.class);

    private static final String ARMS_METRIC_GROUP = "arms";
    private static final String MSE_METRIC_GROUP = "mse";
    private static final String SCENARIO_SUFFIX = "-scenario";
    private static final String MSE_SUFFIX = "-mse";

    private static final String ARMS_METRIC_SCENARIO_GROUP = "arms-scenario";

    private static final String METRIC_NAME_RPC_CALLS = "arms.rpc.calls";

    /**
     * The three registries below come from this manager by group name. The create helpers must
     * pass the same group strings, or getFastCompasse will not see what the builders registered.
     */
    IMetricManager metricManager = MetricManager.getIMetricManager();

    final MetricRegistry metricRegistry = metricManager.getMetricRegistryByGroup(ARMS_METRIC_GROUP);

    final MetricRegistry mseMetricRegistry = metricManager.getMetricRegistryByGroup(MSE_METRIC_GROUP);

    final MetricRegistry metricScenarioRegistry = metricManager.getMetricRegistryByGroup(ARMS_METRIC_SCENARIO_GROUP);

    /**
     * This one instance is used by every builder call and changed in place by
     * ConvergenceConfigListener, so new settings reach later calls without rebuilding the factory.
     */
    private ConvergenceV4 convergenceV4 = new ConvergenceV4();

    /**
     * Holds the tag of the first parsed router env. While it stays null, no builder adds a grayEnv
     * tag.
     */
    private String grayEnv = null;

    public DefaultArmsMetricsFactory(ProfilerConfig config) {
        // After registration, later convergence property changes go to this factory's
        // convergenceV4.
        config.addListener(new ConvergenceConfigListener());
        List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
        // A null or empty env list leaves grayEnv null, and any entries after the first are
        // ignored.
        if (envs != null && envs.size() >= 1) {
            this.grayEnv = envs.get(0).getTag();
        }
    }

    @Override
    public void startRpcMetrics(Span span) {
        int rpcType = TraceUtil.getRpcType(span.getServiceType());
        // Only the listed rpc type codes produce span metrics. Any other code returns at once and
        // leaves the span's compass lists untouched.
        if (rpcType == 0
            || rpcType == 2
            || rpcType == 8
            || rpcType == 98
            || rpcType == 9
            || rpcType == 16
            || rpcType == 12
            || rpcType == 18
            || rpcType == EnumRpcType.SCHEDULERX.getCode()
            || rpcType == EnumRpcType.XXLJOB.getCode()
            || rpcType == 256
            || rpcType == EnumRpcType.SPRING_SCHEDULED.getCode()
        ) {

            List<Map<String, String>> tags = new ArrayList<Map<String, String>>();
            Map<String, String> oneTag = new HashMap<String, String>();
            oneTag.put("pid", span.getAgentId());
            oneTag.put("serviceType", String.valueOf(span.getServiceType()));
            oneTag.put("ppid", span.getParentApplicationName());
            // This recomputes the same value as rpcType from the same service type.
            oneTag.put("rpcType", String.valueOf(TraceUtil.getRpcType(span.getServiceType())));
            // For codes 0 and 25 the rpc name is converged and cached on the span. The span-event
            // builders then read getConvergenceRpcName and share that name instead of the raw rpc.
            if (shouldConvergence(rpcType)) {
                // The name is only converged while the cache is null, so the first result sticks
                // for the span even if the convergence settings change afterwards.
                if (span.getConvergenceRpcName() == null) {
                    span.setConvergenceRpcName(convergenceV4.convergence(span.getRpc()));
                }
                oneTag.put("rpcName", span.getConvergenceRpcName());
            } else {
                oneTag.put("rpcName", span.getRpc());
            }
            oneTag.put("pRpcName", span.getParentRpcName());
            oneTag.put("endpoint", span.getEndPoint());
            if (span.getExceptionInfo() != null) {
                oneTag.put("excepType", span.getExceptionInfo().getStringValue());
                oneTag.put("excepInfo", span.getExceptionInfo().getStringValue1());
            }
            // Spans with scenario tags are also handed to the tracing client's scenario path. That
            // path is separate from, and does not affect, the tag maps built here.
            if (span.getScenarioTagsSize() != 0){
                TracingClient.getTracingClient().startRpcMetricsForScenario(new TracingSpanContextBean(span, convergenceV4));
            }

            if (grayEnv != null) {
                oneTag.put("grayEnv", grayEnv);
            }

            // oneTag is mutated before the fan-out so every copy made by addSpanAdditional carries
            // the baggage and scenario keys.
            boolean hasScenarioTags = exportScenario2Tags(span, oneTag);

            tags.add(oneTag);
            // The result must be reassigned because a list-valued additional returns a new, larger
            // list rather than changing the one passed in.
            tags = addSpanAdditional(span, tags);

            List<FastCompass> compassList = new ArrayList<FastCompass>();
            List<FastCompass> scenarioCompassList = new ArrayList<FastCompass>();
            List<FastCompass> mseCompassList = new ArrayList<FastCompass>();
            // Each tag map yields one main and one mse compass, plus a scenario compass when
            // scenario tags exist. For example, an additional holding two values gives two maps
            // and so two of each.
            for (Map<String, String> one : tags) {
                // Main compasses use MAJOR level when ArmsApmConstants.isFcScenario is set and
                // NORMAL otherwise.
                FastCompass compass = createFastCompass(MetricName.build(METRIC_NAME_RPC_CALLS).tagged(one).level(ArmsApmConstants.isFcScenario ? MetricLevel.MAJOR : MetricLevel.NORMAL));
                compassList.add(compass);

                FastCompass mseCompass = createMseFastCompass(MetricName.build(METRIC_NAME_RPC_CALLS + MSE_SUFFIX).tagged(one).level(MetricLevel.CRITICAL));
                mseCompassList.add(mseCompass);

                if(hasScenarioTags) {
                    FastCompass scenarioCompass = createScenarioFastCompass(MetricName.build(METRIC_NAME_RPC_CALLS + SCENARIO_SUFFIX).tagged(one).level(MetricLevel.MAJOR));
                    scenarioCompassList.add(scenarioCompass);
                }
            }

            // These lists replace whatever the span held. The scenario list stays empty when no
            // scenario tag was found.
            span.setCompass(compassList);
            span.setMseCompass(mseCompassList);
            span.setScenarioCompass(scenarioCompassList);
        }
    }

    /**
     * Applies add1 to add5 in order, and each list-valued additional multiplies the number of
     * maps. For example, add1 with 2 values and add3 with 3 values, the rest strings or null,
     * gives 1×2×3 = 6 maps.
     */
    private List<Map<String, String>> addSpanAdditional(Span span, List<Map<String, String>> tags) {
        tags = addAdditional("add1", span.getAdditional1(), tags);
        tags = addAdditional("add2", span.getAdditional2(), tags);
        tags = addAdditional("add3", span.getAdditional3(), tags);
        tags = addAdditional("add4", span.getAdditional4(), tags);
        tags = addAdditional("add5", span.getAdditional5(), tags);
        return tags;
    }

    /**
     * Same fan-out as addSpanAdditional, but reads the additional values from the span event
     * instead of its parent span.
     */
    private List<Map<String, String>> addSpanEventAdditional(SpanEvent spanEvent, List<Map<String, String>> tags) {
        tags = addAdditional("add1", spanEvent.getAdditional1(), tags);
        tags = addAdditional("add2", spanEvent.getAdditional2(), tags);
        tags = addAdditional("add3", spanEvent.getAdditional3(), tags);
        tags = addAdditional("add4", spanEvent.getAdditional4(), tags);
        tags = addAdditional("add5", spanEvent.getAdditional5(), tags);
        return tags;
    }

    /**
     * A String value is written into every existing map in place, and the same list is returned. A
     * List value gives tags.size() × values.size() maps, and an empty list returns an empty list,
     * so no compasses are created. A null value or any other type leaves tags unchanged.
     */
    private List<Map<String, String>> addAdditional(String targetAdditional, Object additional, List<Map<String, String>> tags) {
        if (additional != null) {
            if (additional instanceof String) {
                String value = (String) additional;
                for (Map<String, String> one : tags) {
                    one.put(targetAdditional, value);
                }
                return tags;
            } else if (additional instanceof List) {
                // one copy of every tag set per value
                List<Map<String, String>> res = new ArrayList<Map<String, String>>();
                // The cast is unchecked, so the list elements must be Strings; any other element
                // fails with ClassCastException in the loop below.
                List<String> values = (List<String>) additional;
                for (String value : values) {
                    List<Map<String, String>> newTags = copyTags(tags);
                    for (Map<String, String> one : newTags) {
                        one.put(targetAdditional, value);
                    }
                    res.addAll(newTags);
                }
                return res;
            }
        }
        return tags;
    }

    /**
     * Each map is copied one level deep. Writing the next value into a copy then leaves maps made
     * for earlier values, and the input maps, unchanged.
     */
    private List<Map<String, String>> copyTags(List<Map<String, String>> tags) {
        List<Map<String, String>> res = new ArrayList<Map<String, String>>();
        for (Map<String, String> oneTag : tags) {
            Map<String, String> newTag = new HashMap();
            newTag.putAll(oneTag);
            res.add(newTag);
        }
        return res;
    }

    /**
     * Adds two kinds of tags to tags. Baggage key "t" from the span's user data is copied as is.
     * Comma-separated scenario values are deduplicated in first-seen order, and any value
     * containing both "~" and "#" is dropped. For example, "a,b,a,x~y#z" becomes "a,b". Returns
     * true if either source added a key.
     */
    private boolean exportScenario2Tags(Span span, Map<String, String> tags) {
        boolean hasScenarioTags = false;
        Map<String, String> baggageItems = span.getUserData();
        if (MapUtils.isNotEmpty(baggageItems)) {
            if(baggageItems.containsKey("t")){
                String pressureTagVal = baggageItems.get("t");
                // This logs at info level on every call whose baggage holds "t".
                logger.info("read baggage t = {}", pressureTagVal);
                hasScenarioTags = true;
                tags.put("t", pressureTagVal);
            }
        }

        String scenarioValues = span.getScenarioValues();
        if (StringUtils.isNotEmpty(scenarioValues)) {
            // StringUtils.split treats adjacent commas as one separator, so "a,,b" yields only a
            // and b.
            String[] snValueArrays = StringUtils.split(scenarioValues, ",");
            Set<String> snValueSet = new LinkedHashSet<String>(snValueArrays.length);
            Collections.addAll(snValueSet, snValueArrays);
            for (Iterator<String> iterator = snValueSet.iterator(); iterator.hasNext();) {
                String snValue = iterator.next();
                if (StringUtils.contains(snValue, "~") && StringUtils.contains(snValue, "#")) {
                    iterator.remove();
                }
            }
            // When the filter removes every value, no scenario key is written, and the result
            // depends only on the baggage check.
            if (CollectionUtils.isNotEmpty(snValueSet)) {
                hasScenarioTags = true;
                tags.put(AnnotationKey.SCENARIO_K.getName(), StringUtils.join(snValueSet, ","));
            }
        }
        return hasScenarioTags;
    }

    /**
     * Database calls use the cached converged rpc name when startRpcMetrics set one, otherwise the
     * raw rpc. The destination id is not converged here, unlike the local and exception builders.
     * A sqlId tag is always present.
     */
    private void buildDBCallsMetrics(int rpcType, SpanEvent spanEvent, String metricKey) {

        Span span = spanEvent.getParentSpan();

        List<Map<String, String>> tags = new ArrayList<Map<String, String>>();
        Map<String, String> oneTag = new HashMap<String, String>();
        oneTag.put("pid", span.getAgentId());
        oneTag.put("serviceType", String.valueOf(span.getServiceType()));
        oneTag.put("ppid", span.getParentApplicationName());
        oneTag.put("rpcType", String.valueOf(rpcType));
        oneTag.put("rpcName", span.getConvergenceRpcName() != null ? span.getConvergenceRpcName() : span.getRpc());
        oneTag.put("endpoint", spanEvent.getEndPoint());
        oneTag.put("destId", spanEvent.getDestinationId());
        // getSQLId returns an empty string when no SQL id annotation exists, so the tag is never
        // null-valued from that case.
        String sqlId = getSQLId(spanEvent.getAnnotations());
        oneTag.put("sqlId", sqlId);

        if (spanEvent.getExceptionInfo() != null) {
            oneTag.put("excepType", spanEvent.getExceptionInfo().getStringValue());
            oneTag.put("excepInfo", spanEvent.getExceptionInfo().getStringValue1());
        }

        // Same scenario hand-off as in startRpcMetrics, with the metric key added so the scenario
        // path can name its own metric.
        if (span.getScenarioTagsSize() != 0){
            TracingClient.getTracingClient().buildDBCallsMetricsForScenario(rpcType, new TracingSpanEventContextBean(spanEvent, convergenceV4), metricKey);
        }

        if (grayEnv != null) {
            oneTag.put("grayEnv", grayEnv);
        }

        boolean hasScenarioTags = exportScenario2Tags(span, oneTag);

        tags.add(oneTag);
        tags = addSpanEventAdditional(spanEvent, tags);

        List<FastCompass> compassList = new ArrayList<FastCompass>();
        List<FastCompass> scenarioCompassList = new ArrayList<FastCompass>();
        for (Map<String, String> one : tags) {
            FastCompass compass = createFastCompass(MetricName.build(metricKey).tagged(one).level(ArmsApmConstants.isFcScenario ? MetricLevel.MAJOR : MetricLevel.NORMAL));
            compassList.add(compass);

            FastCompass mseCompass = createMseFastCompass(MetricName.build(metricKey + MSE_SUFFIX).tagged(one).level(MetricLevel.CRITICAL));
            spanEvent.setMseCompass(mseCompass);

            if(hasScenarioTags) {
                FastCompass scenarioCompass = createScenarioFastCompass(MetricName.build(metricKey + SCENARIO_SUFFIX).tagged(one).level(MetricLevel.MAJOR));
                scenarioCompassList.add(scenarioCompass);
            }
        }

        spanEvent.setCompass(compassList);
        spanEvent.setScenarioCompass(scenarioCompassList);
    }

    /**
     * Builds local and remote call metrics for a span event, using the parent span for the caller
     * tags and the event for the destination and endpoint.
     */
    private void buildLocalCallsMetrics(int rpcType, SpanEvent spanEvent, String metricKey) {

        Span span = spanEvent.getParentSpan();

        List<Map<String, String>> tags = new ArrayList<Map<String, String>>();
        Map<String, String> oneTag = new HashMap<String, String>();
        oneTag.put("pid", span.getAgentId());
        oneTag.put("serviceType", String.valueOf(span.getServiceType()));
        oneTag.put("ppid", span.getParentApplicationName());
        oneTag.put("rpcType", String.valueOf(rpcType));
        oneTag.put("rpcName", span.getConvergenceRpcName() != null ? span.getConvergenceRpcName() : span.getRpc());
        // The destination id goes through the same shared convergenceV4 as rpc names, so the
        // destId tag reflects its current settings.
        oneTag.put("destId", convergenceV4.convergence(spanEvent.getDestinationId()));
        oneTag.put("endpoint", spanEvent.getEndPoint());
        if (spanEvent.getExceptionInfo() != null) {
            oneTag.put("excepType", spanEvent.getExceptionInfo().getStringValue());
            oneTag.put("excepInfo", spanEvent.getExceptionInfo().getStringValue1());
        }
        if(grayEnv != null) {
            oneTag.put("grayEnv", grayEnv);
        }
        if (span.getScenarioTagsSize() != 0){
            TracingClient.getTracingClient().buildLocalCallsMetricsForScenario(rpcType, new TracingSpanEventContextBean(spanEvent, convergenceV4), metricKey);
        }

        // The scenario tags come from the parent span, so every event under one span gets the same
        // scenario keys.
        boolean hasScenarioTags = exportScenario2Tags(span, oneTag);

        tags.add(oneTag);
        tags = addSpanEventAdditional(spanEvent, tags);

        List<FastCompass> compassList = new ArrayList<FastCompass>();
        List<FastCompass> mseCompassList = new ArrayList<FastCompass>();
        List<FastCompass> scenarioCompassList = new ArrayList<FastCompass>();
        for (Map<String, String> one : tags) {
            FastCompass compass = createFastCompass(MetricName.build(metricKey).tagged(one).level(ArmsApmConstants.isFcScenario ? MetricLevel.MAJOR : MetricLevel.NORMAL));
            compassList.add(compass);

            FastCompass mseCompass = createMseFastCompass(MetricName.build(metricKey + MSE_SUFFIX).tagged(one).level(MetricLevel.CRITICAL));
            mseCompassList.add(mseCompass);

            if(hasScenarioTags) {
                FastCompass scenarioCompass = createScenarioFastCompass(MetricName.build(metricKey + SCENARIO_SUFFIX).tagged(one).level(MetricLevel.MAJOR));
                scenarioCompassList.add(scenarioCompass);
            }
        }

        spanEvent.setCompass(compassList);
        spanEvent.setMseCompass(mseCompassList);
        spanEvent.setScenarioCompass(scenarioCompassList);
    }

    /**
     * Builds metrics only when the event has exception info whose two strings are both non-empty;
     * otherwise nothing is set on the event. This builder adds no grayEnv tag and creates no mse
     * compass.
     */
    private void buildExceptionCallsMetrics(int rpcType, SpanEvent spanEvent, String metricKey) {
        if (spanEvent.getExceptionInfo() != null
            && !StringUtils.isEmpty(spanEvent.getExceptionInfo().getStringValue())
            && !StringUtils.isEmpty(spanEvent.getExceptionInfo().getStringValue1())) {

            Span span = spanEvent.getParentSpan();

            List<Map<String, String>> tags = new ArrayList<Map<String, String>>();
            Map<String, String> oneTag = new HashMap<String, String>();
            oneTag.put("pid", span.getAgentId());
            oneTag.put("serviceType", String.valueOf(span.getServiceType()));
            oneTag.put("ppid", span.getParentApplicationName());
            oneTag.put("rpcType", String.valueOf(rpcType));
            oneTag.put("rpcName", span.getConvergenceRpcName() != null ? span.getConvergenceRpcName() : span.getRpc());
            oneTag.put("destId", convergenceV4.convergence(spanEvent.getDestinationId()));
            oneTag.put("endpoint", spanEvent.getEndPoint());
            oneTag.put("excepType", spanEvent.getExceptionInfo().getStringValue());
            oneTag.put("excepInfo", spanEvent.getExceptionInfo().getStringValue1());

            if (span.getScenarioTagsSize() != 0){
                TracingClient.getTracingClient().buildExceptionCallsMetricsForScenario(rpcType, new TracingSpanEventContextBean(spanEvent, convergenceV4), metricKey);
            }
            // The scenario keys are added to oneTag after the exception tags, and before the
            // fan-out copies it.
            boolean hasScenarioTags = exportScenario2Tags(span, oneTag);

            tags.add(oneTag);
            tags = addSpanEventAdditional(spanEvent, tags);

            List<FastCompass> compassList = new ArrayList<FastCompass>();
            List<FastCompass> scenarioCompassList = new ArrayList<FastCompass>();
            for (Map<String, String> one : tags) {
                FastCompass compass = createFastCompass(MetricName.build(metricKey).tagged(one).level(ArmsApmConstants.isFcScenario ? MetricLevel.MAJOR : MetricLevel.NORMAL));
                compassList.add(compass);

                if(hasScenarioTags) {
                    FastCompass scenarioCompass = createScenarioFastCompass(MetricName.build(metricKey + SCENARIO_SUFFIX).tagged(one).level(MetricLevel.MAJOR));
                    scenarioCompassList.add(scenarioCompass);
                }
            }
            // Both lists replace the event's previous values; the scenario list is empty when no
            // scenario tag was found.
            spanEvent.setCompass(compassList);
            spanEvent.setScenarioCompass(scenarioCompassList);
        }
    }

    @Override
    public void startLocalCallMetrics(SpanEvent spanEvent) {
        int rpcType = TraceUtil.getRpcType(spanEvent.getServiceType());
        // Code 40 goes to the exception builder, codes 60 to 72 to the database builder, and the
        // other listed codes to the local builder with their metric key. Unlisted codes build
        // nothing.
        switch (rpcType) {
            case 1:
                buildLocalCallsMetrics(rpcType, spanEvent, "arms.hsf.calls");
                break;
            case 11:
                buildLocalCallsMetrics(rpcType, spanEvent, "arms.dsf.calls");
                break;
            case 7:
                buildLocalCallsMetrics(rpcType, spanEvent, "arms.dubbo.calls");
                break;
            case 10:
                buildLocalCallsMetrics(rpcType, spanEvent, "arms.grpc.calls");
                break;
            case 13:
                buildLocalCallsMetrics(rpcType, spanEvent, "arms.aliWareMQ.send");
                break;
            case 17:
                buildLocalCallsMetrics(rpcType, spanEvent, "arms.thrift.calls");
                break;
            case 19:
                buildLocalCallsMetrics(rpcType, spanEvent, "arms.sofa.calls");
                break;
            case 23:
                buildLocalCallsMetrics(rpcType, spanEvent, "arms.kafka.send");
                break;
            case 25:
                buildLocalCallsMetrics(rpcType, spanEvent, "arms.http.calls");
                break;
            case 40:
                buildExceptionCallsMetrics(rpcType, spanEvent, "arms.exception.calls");
                break;
            case 60:
                buildDBCallsMetrics(rpcType, spanEvent, "arms.db.mysql.calls");
                break;
            case 62:
                buildDBCallsMetrics(rpcType, spanEvent, "arms.db.oracle.calls");
                break;
            case 63:
                buildDBCallsMetrics(rpcType, spanEvent, "arms.db.postgresql.calls");
                break;
            case 64:
                buildDBCallsMetrics(rpcType, spanEvent, "arms.mongodb.calls");
                break;
            case 65:
                buildDBCallsMetrics(rpcType, spanEvent, "arms.db.ppas.calls");
                break;
            case 66:
                buildDBCallsMetrics(rpcType, spanEvent, "arms.db.sqlserver.calls");
                break;
            case 67:
                buildDBCallsMetrics(rpcType, spanEvent, "arms.db.mariadb.calls");
                break;
            case 68:
                buildDBCallsMetrics(rpcType, spanEvent, "arms.dmdb.calls");
                break;
            case 70:
                buildDBCallsMetrics(rpcType, spanEvent, "arms.redis.calls");
                break;
            case 71:
                buildDBCallsMetrics(rpcType, spanEvent, "arms.memcached.calls");
                break;
            case 72:
                buildDBCallsMetrics(rpcType, spanEvent, "arms.elasticsearch.calls");
                break;
            case 252:
                buildLocalCallsMetrics(rpcType, spanEvent, "arms.aliWareMQ.recv");
                break;
            default:
                break;
        }
    }

    /**
     * When several SQL_ID annotations exist, the last one wins. String.valueOf turns a null
     * annotation string into the text "null".
     */
    private String getSQLId(List<TAnnotation> tAnnotationList) {
        String sqlId = "";
        if (tAnnotationList != null && tAnnotationList.size() > 0) {
            for (TAnnotation anno : tAnnotationList) {
                if (anno.getKey() == AnnotationKey.SQL_ID.getCode()) {
                    sqlId = anno.getValue().getStringStringStringValue().getStringValue();
                }
            }
        }
        return String.valueOf(sqlId);
    }

    @Override
    public SortedMap<MetricName, FastCompass> getFastCompasse() {
        return metricRegistry.getFastCompasses();
    }

    @Override
    public SortedMap<MetricName, FastCompass> getFastCompasse(String type) {
        // type is compared with annotation key names; null or any other value falls through to the
        // main registry.
        if (AnnotationKey.SCENARIO_K.getName().equals(type)){
            return metricScenarioRegistry.getFastCompasses();
        } else if (AnnotationKey.MSE_METRICS_K.getName().equals(type)) {
            return mseMetricRegistry.getFastCompasses();
        } else {
            return metricRegistry.getFastCompasses();
        }
    }

    /**
     * Uses ARMS_METRIC_GROUP, which must match the group of metricRegistry so getFastCompasse
     * returns these entries.
     */
    private FastCompass createFastCompass(MetricName metricName){
        return metricManager.getFastCompass(ARMS_METRIC_GROUP, metricName);
    }

    /**
     * Uses ARMS_METRIC_SCENARIO_GROUP, which matches metricScenarioRegistry.
     */
    private FastCompass createScenarioFastCompass(MetricName metricName){
        return metricManager.getFastCompass(ARMS_METRIC_SCENARIO_GROUP, metricName);
    }

    /**
     * Each convergence property is applied only when present and non-empty; absent ones keep their
     * earlier settings. Settings are applied in the order enable, min server size, then patterns.
     * A failure part way through keeps the settings already applied.
     */
    private class ConvergenceConfigListener implements DiamondChangeListener {
        @Override
        public void action(Properties properties, Map<String, Object> context) {
            String enable = properties.getProperty("profiler.convergence.enable", "");
            if(!StringUtils.isEmpty(enable)) {
                // Boolean.valueOf gives false for anything other than "true" in any letter case,
                // so a mistyped value disables auto convergence.
                convergenceV4.setEnableAutoConvergence(Boolean.valueOf(enable));
            }

            String minServerSizeForAutoConvergence = properties.getProperty("profiler.convergence.minServerSize", "");
            if(!StringUtils.isEmpty(minServerSizeForAutoConvergence)) {
                // A non-numeric value throws NumberFormatException, which stops the pattern update
                // below.
                convergenceV4.setMinServerSizeForAutoConvergence(Integer.parseInt(minServerSizeForAutoConvergence));
            }

            String patternString = properties.getProperty("profiler.convergence.pattern", "");
            if(!StringUtils.isEmpty(patternString)) {
                // Entries are not trimmed, so spaces around commas become part of the regex.
                String[] patternArrays = patternString.split(",");
                CopyOnWriteArrayList copyOnWriteArrayList = new CopyOnWriteArrayList();
                if(patternArrays != null && patternArrays.length > 0) {
                    for(String patternStr : patternArrays) {
                        // An invalid regex throws PatternSyntaxException before setPatternList is
                        // called, so the earlier pattern list stays in effect.
                        copyOnWriteArrayList.add(Pattern.compile(patternStr));
                    }
                }
                // The list is fully built before it is handed over, and it replaces the previous
                // patterns as a whole.
                convergenceV4.setPatternList(copyOnWriteArrayList);
            }
        }
    }

    /**
     * Only rpc type codes 0 and 25 have their span rpc name converged.
     */
    private static boolean shouldConvergence(int rpcType){
        return (rpcType == 25 || rpcType == 0);

    }

    /**
     * Uses MSE_METRIC_GROUP, matching mseMetricRegistry, which getFastCompasse returns for the mse
     * metrics key.
     */
    private FastCompass createMseFastCompass(MetricName metricName){
        return metricManager.getFastCompass(MSE_METRIC_GROUP, metricName);
    }

}

/*
 * For each scenario list in a span's user data, this stub records one FastCompass entry in the
 * tracing-scenario group. The entry is tagged with the span's fields, the call's fields and that
 * scenario's pairs. Elapsed time comes from the span, or from the event's after time minus its
 * start time, and the outcome is recorded as error or success.
 */
package com.alibaba.middleware.tracing;

import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.alibaba.middleware.common.common.KVPair;
import com.alibaba.middleware.common.context.TracingSpanContext;
import com.alibaba.middleware.common.context.TracingSpanEventContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the tracing client (outside library that no registry serves): it counts the calls of
 * each scenario a span belongs to, one compass per scenario, in the metric group {@link #GROUP}.
 */
public class TracingClient {

    public static final String GROUP = "tracing-scenario";

    private static final TracingClient INSTANCE = new TracingClient();

    public static TracingClient getTracingClient() {
        return INSTANCE;
    }

    public void startRpcMetricsForScenario(TracingSpanContext span) {
        Map<String, String> tags = spanTags(span);
        tags.put("rpcType", String.valueOf(span.getRpcType()));
        tags.put("pRpcName", span.getParentRpcName());
        tags.put("endpoint", span.getEndPoint());
        record("arms.rpc.calls", tags, span.getUserData(), span.getElapsed(), span.isException(), span.getExcepType());
    }

    public void buildLocalCallsMetricsForScenario(int rpcType, TracingSpanEventContext event, String metricKey) {
        recordEvent(rpcType, event, metricKey);
    }

    public void buildDBCallsMetricsForScenario(int rpcType, TracingSpanEventContext event, String metricKey) {
        recordEvent(rpcType, event, metricKey);
    }

    public void buildExceptionCallsMetricsForScenario(int rpcType, TracingSpanEventContext event, String metricKey) {
        recordEvent(rpcType, event, metricKey);
    }

    private void recordEvent(int rpcType, TracingSpanEventContext event, String metricKey) {
        TracingSpanContext span = event.getParentTracingSpanContext();
        Map<String, String> tags = spanTags(span);
        tags.put("rpcType", String.valueOf(rpcType));
        tags.put("destId", event.getDestinationId());
        tags.put("endpoint", event.getEndPoint());
        record(metricKey, tags, span.getUserData(), event.getAfterTime() - event.getStartTime(), event.isException(), event.getExcepType());
    }

    private static Map<String, String> spanTags(TracingSpanContext span) {
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("pid", span.getAgentId());
        tags.put("serviceType", String.valueOf(span.getServiceType()));
        tags.put("ppid", span.getParentApplicationName());
        tags.put("rpcName", span.getRpc());
        return tags;
    }

    private static void record(String metricKey, Map<String, String> tags, List<List<KVPair>> scenarios,
                               long elapsed, boolean exception, String excepType) {
        if (exception && excepType != null) {
            tags.put("excepType", excepType);
        }
        for (List<KVPair> scenario : scenarios) {
            Map<String, String> scenarioTags = new HashMap<String, String>(tags);
            for (KVPair pair : scenario) {
                scenarioTags.put(pair.getKey(), pair.getValue());
            }
            FastCompass compass = MetricManager.getIMetricManager().getFastCompass(GROUP,
                    MetricName.build(metricKey).tagged(scenarioTags).level(MetricLevel.MAJOR));
            compass.record(elapsed, exception ? "error" : "success");
        }
    }
}

/*
 * Contract for metrics collection: callers start measurement for an RPC span or a local-call span
 * event, then read the accumulated FastCompass metrics as a map sorted by MetricName, whole or by
 * type.
 */
package com.navercorp.pinpoint.profiler.arms;

import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricName;
import com.navercorp.pinpoint.profiler.context.Span;
import com.navercorp.pinpoint.profiler.context.SpanEvent;

import java.util.SortedMap;

public interface ArmsMetricsFactory {

    void startRpcMetrics(Span span);

    void startLocalCallMetrics(SpanEvent spanEvent);

    SortedMap<MetricName, FastCompass> getFastCompasse();

    SortedMap<MetricName, FastCompass> getFastCompasse(String type);
}

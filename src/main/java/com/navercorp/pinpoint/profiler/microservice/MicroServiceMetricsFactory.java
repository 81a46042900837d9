/*
 * Declares a factory that starts metric recording for a SpanEvent and exposes its FastCompass
 * metrics sorted by MetricName.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricName;
import com.navercorp.pinpoint.profiler.context.SpanEvent;

import java.util.SortedMap;

public interface MicroServiceMetricsFactory {

    public void startMicroServiceMetrics(SpanEvent spanEvent);

    public SortedMap<MetricName, FastCompass> getFastCompasses();

}

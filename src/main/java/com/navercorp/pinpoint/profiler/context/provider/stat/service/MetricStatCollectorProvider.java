/*
 * Supplies the Guice binding for MetricStatCollector by checking the injected MetricStat. The
 * exact UNSUPPORTED_METRIC_STAT sentinel yields a no-op UnsupportedMetricStatCollector, and any
 * other instance is wrapped in a DefaultMetricStatCollector.
 */
package com.navercorp.pinpoint.profiler.context.provider.stat.service;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.navercorp.pinpoint.profiler.monitor.collector.metric.DefaultMetricStatCollector;
import com.navercorp.pinpoint.profiler.monitor.collector.metric.MetricStatCollector;
import com.navercorp.pinpoint.profiler.monitor.collector.metric.UnsupportedMetricStatCollector;
import com.navercorp.pinpoint.profiler.monitor.metric.metric.MetricStat;

public class MetricStatCollectorProvider implements Provider<MetricStatCollector> {

    private final MetricStat metricStat;

    @Inject
    public MetricStatCollectorProvider(MetricStat metricStat) {
        if (metricStat == null) {
            throw new NullPointerException("metricStat must not be null");
        }
        this.metricStat = metricStat;
    }

    @Override
    public MetricStatCollector get() {
        // This is an identity comparison, so only the shared sentinel instance selects the
        // unsupported collector. A collector is built anew on each get call.
        if (metricStat == MetricStat.UNSUPPORTED_METRIC_STAT) {
            return new UnsupportedMetricStatCollector();
        }
        return new DefaultMetricStatCollector(this.metricStat);
    }
}

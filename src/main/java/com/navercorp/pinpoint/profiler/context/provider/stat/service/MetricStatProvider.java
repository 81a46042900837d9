/*
 * Turns the profiler configuration into the MetricStat binding. The enable flag and the maximum
 * size are read once, at construction. get returns the shared UNSUPPORTED_METRIC_STAT sentinel
 * when metrics are disabled, and otherwise a new DefaultMetricStatStat sized by the configured
 * maximum.
 */
package com.navercorp.pinpoint.profiler.context.provider.stat.service;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.profiler.monitor.metric.metric.DefaultMetricStatStat;
import com.navercorp.pinpoint.profiler.monitor.metric.metric.MetricStat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricStatProvider implements Provider<MetricStat> {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final boolean metricStatEnable;
    private final int metricStatMaxSize;

    @Inject
    public MetricStatProvider(ProfilerConfig profilerConfig) {
        this.metricStatEnable = profilerConfig.isMetricStatEnable();
        this.metricStatMaxSize = profilerConfig.getMetricStatMaxSize();
    }

    @Override
    public MetricStat get() {
        // Returning the sentinel itself rather than a new object matters, because
        // MetricStatCollectorProvider compares against it by identity to choose the no-op
        // collector.
        if (metricStatEnable == false) {
            return MetricStat.UNSUPPORTED_METRIC_STAT;
        }
        return new DefaultMetricStatStat(metricStatMaxSize);
    }
}

/*
 * Source of per-service metric collectors and of their drained values. UNSUPPORTED_METRIC_STAT
 * hands out only the unsupported collector and has no values.
 */
package com.navercorp.pinpoint.profiler.monitor.metric.metric;

import com.navercorp.pinpoint.common.stat.MetricType;
import com.navercorp.pinpoint.common.stat.ServiceType;

import java.util.Map;

public interface MetricStat {

    /**
     * Its null serviceValues makes DefaultMetricStatCollector.collect return null.
     */
    MetricStat UNSUPPORTED_METRIC_STAT = new MetricStat() {
        @Override
        public MetricStatCollector getOrCreateCollector(String name, String[] tags, MetricType metricType, ServiceType serviceType) {
            return MetricStatCollector.UNSUPPORTED_METRIC_STAT_COLLECTOR;
        }

        @Override
        public Map<String, MetricStatValue> serviceValues() {
            return null;
        }

        @Override
        public String toString() {
            return "Unsupported ResponseTimeMetric";
        }
    };

    Map<String, MetricStatValue> serviceValues();

    MetricStatCollector getOrCreateCollector(String name, String[] tags, MetricType metricType, ServiceType serviceType);
}

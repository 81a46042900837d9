/*
 * Turns the snapshot from one MetricStat into a thrift TMetricStatArray for the agent's stat
 * reporting. Each collect calls serviceValues, which drains the per-service counters, so every
 * value is reported at most once. Entries with a zero count are dropped, and when nothing remains
 * the result is null rather than an empty array.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.metric;

import com.navercorp.pinpoint.profiler.monitor.metric.metric.MetricStat;
import com.navercorp.pinpoint.profiler.monitor.metric.metric.MetricStatValue;
import com.navercorp.pinpoint.thrift.dto.TMetricStatArray;

import java.util.Map;

public class DefaultMetricStatCollector implements MetricStatCollector {

    private final MetricStat metricStat;

    public DefaultMetricStatCollector(MetricStat metricStat) {
        // The single MetricStat is fixed at construction and read on every collect.
        if (metricStat == null) {
            throw new NullPointerException("MetricStat must not be null");
        }
        this.metricStat = metricStat;
    }

    @Override
    public TMetricStatArray collect() {
        Map<String, MetricStatValue> serviceValues = metricStat.serviceValues();
        // MetricStat.UNSUPPORTED_METRIC_STAT returns null here, so collect returns null for it.
        if (serviceValues == null || serviceValues.size() == 0) {
            return null;
        }

        TMetricStatArray tMetricStatArray = null;
        for (Map.Entry<String, MetricStatValue> serviceValue : serviceValues.entrySet()) {
            MetricStatValue metricStatValue = serviceValue.getValue();
            // Filters out the unsupported collector's shared value, whose count is always 0. The
            // array is created lazily, so it exists only once at least one entry has a positive
            // count.
            if (metricStatValue.getCount() > 0) {
                if (tMetricStatArray == null) {
                    tMetricStatArray = new TMetricStatArray();
                }
                metricStatValue.saveData(tMetricStatArray);
            }
        }

        return tMetricStatArray;
    }


    @Override
    public String toString() {
        return "DefaultMetricStatCollector{" +
                "metricStat=" + metricStat +
                '}';
    }

}

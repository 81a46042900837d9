/*
 * MetricStatCollector whose collect always returns null, so no metric array is ever produced.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.metric;

import com.navercorp.pinpoint.thrift.dto.TMetricStatArray;

public class UnsupportedMetricStatCollector implements MetricStatCollector {
    @Override
    public TMetricStatArray collect() {
        return null;
    }

    @Override
    public String toString() {
        return "UnsupportedMetricStatCollector";
    }

}

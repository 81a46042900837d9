/*
 * ResponseTimeMetricCollector whose collect always returns null and whose toString returns the
 * class name, so callers must accept a null sample.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.response;

import com.navercorp.pinpoint.thrift.dto.TResponseTime;

public class UnsupportedResponseTimeMetricCollector implements ResponseTimeMetricCollector {

    @Override
    public TResponseTime collect() {
        return null;
    }

    @Override
    public String toString() {
        return "UnsupportedResponseTimeMetricCollector";
    }
}

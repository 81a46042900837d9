/*
 * Snapshot of a count and its service type that can append itself to a TMetricStatArray.
 */
package com.navercorp.pinpoint.profiler.monitor.metric.metric;

import com.navercorp.pinpoint.common.stat.ServiceType;
import com.navercorp.pinpoint.thrift.dto.TMetricStatArray;

public interface MetricStatValue {
    long getCount();

    ServiceType getType();

    void saveData(TMetricStatArray tMetricStatArray);
}

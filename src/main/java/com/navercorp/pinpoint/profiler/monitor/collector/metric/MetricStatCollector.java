/*
 * Specializes AgentStatMetricCollector so that collect produces a TMetricStatArray.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.metric;

import com.navercorp.pinpoint.profiler.monitor.collector.AgentStatMetricCollector;
import com.navercorp.pinpoint.thrift.dto.TMetricStatArray;

public interface MetricStatCollector extends AgentStatMetricCollector<TMetricStatArray> {
}

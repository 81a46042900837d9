/*
 * Binds AgentStatMetricCollector's type parameter to TActiveTrace, so implementations produce that
 * Thrift type.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.activethread;

import com.navercorp.pinpoint.profiler.monitor.collector.AgentStatMetricCollector;
import com.navercorp.pinpoint.thrift.dto.TActiveTrace;

public interface ActiveTraceMetricCollector extends AgentStatMetricCollector<TActiveTrace> {

}

/*
 * Binds AgentStatMetricCollector's type parameter to TResponseTime for implementations collecting
 * response-time data.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.response;

import com.navercorp.pinpoint.profiler.monitor.collector.AgentStatMetricCollector;
import com.navercorp.pinpoint.thrift.dto.TResponseTime;

public interface ResponseTimeMetricCollector extends AgentStatMetricCollector<TResponseTime> {

}

/*
 * Binds AgentStatMetricCollector's type parameter to TJvmGc for implementations collecting
 * garbage-collection data.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.jvmgc;

import com.navercorp.pinpoint.profiler.monitor.collector.AgentStatMetricCollector;
import com.navercorp.pinpoint.thrift.dto.TJvmGc;

public interface JvmGcMetricCollector extends AgentStatMetricCollector<TJvmGc> {

}

/*
 * Binds AgentStatMetricCollector's type parameter to TCpuLoad for implementations collecting CPU
 * load.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.cpu;

import com.navercorp.pinpoint.profiler.monitor.collector.AgentStatMetricCollector;
import com.navercorp.pinpoint.thrift.dto.TCpuLoad;

public interface CpuLoadMetricCollector extends AgentStatMetricCollector<TCpuLoad> {

}

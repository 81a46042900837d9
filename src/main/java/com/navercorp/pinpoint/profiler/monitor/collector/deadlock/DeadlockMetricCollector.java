/*
 * Binds AgentStatMetricCollector's type parameter to TDeadlock for implementations collecting
 * deadlock data.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.deadlock;

import com.navercorp.pinpoint.profiler.monitor.collector.AgentStatMetricCollector;
import com.navercorp.pinpoint.thrift.dto.TDeadlock;

public interface DeadlockMetricCollector extends AgentStatMetricCollector<TDeadlock> {

}

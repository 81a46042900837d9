/*
 * Binds AgentStatMetricCollector's type parameter to TTransaction for implementations collecting
 * transaction counts.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.transaction;

import com.navercorp.pinpoint.profiler.monitor.collector.AgentStatMetricCollector;
import com.navercorp.pinpoint.thrift.dto.TTransaction;

public interface TransactionMetricCollector extends AgentStatMetricCollector<TTransaction> {
}

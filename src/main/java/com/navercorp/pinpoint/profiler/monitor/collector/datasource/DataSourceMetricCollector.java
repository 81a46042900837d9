/*
 * Binds AgentStatMetricCollector's type parameter to TDataSourceList, so one collection yields a
 * list of data sources.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.datasource;

import com.navercorp.pinpoint.profiler.monitor.collector.AgentStatMetricCollector;
import com.navercorp.pinpoint.thrift.dto.TDataSourceList;

public interface DataSourceMetricCollector extends AgentStatMetricCollector<TDataSourceList> {

}

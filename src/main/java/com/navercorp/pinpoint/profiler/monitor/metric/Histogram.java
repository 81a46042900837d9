/*
 * Declares a metric that takes response times with an error flag, reports a service type and
 * produces snapshots.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

import com.navercorp.pinpoint.bootstrap.context.Metric;

public interface Histogram extends Metric {

    public short getServiceType();

    public void addResponseTime(final int elapsedTime, boolean isError);

    public HistogramSnapshot createSnapshot();

}

package com.navercorp.pinpoint.profiler.monitor.metric;

import com.navercorp.pinpoint.bootstrap.context.Metric;

import java.util.Collection;

/**
 * Metric that collects response times per destination and reports them as histogram snapshots.
 */
public interface RpcMetric extends Metric {
    
    /**
     * @param destinationId the id of the resource we are interacting with.
     * @param responseTime the response time of the call
     * @param isWebCall determines if this is a web service call or other type
     * of connection (such as DB connection.)
     */
    public void addResponseTime(String destinationId, int responseTime, boolean isWebCall);
    
    
    public Collection<HistogramSnapshot> createSnapshotList();
}

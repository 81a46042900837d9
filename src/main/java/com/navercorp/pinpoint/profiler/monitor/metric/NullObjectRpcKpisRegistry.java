/*
 * Provides a single enum instance of the KPI registry whose record and close do nothing, for use
 * where a registry is required but nothing should be recorded.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

import com.navercorp.pinpoint.bootstrap.context.IKpisRegistry;
import com.navercorp.pinpoint.bootstrap.context.Trace;

public enum NullObjectRpcKpisRegistry implements IKpisRegistry<Trace> {
    INSTANCE;

    @Override
    public void record(Trace trace, long elapsedRcpRecordedSoFar, long elapsedRecordedSoFar) {

    }

    public final void close() {

    }

}

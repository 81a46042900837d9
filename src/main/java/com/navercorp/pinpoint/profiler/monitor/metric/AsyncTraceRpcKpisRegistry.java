/*
 * Implements the KPI registry with empty record and close methods, so recording an asynchronous
 * trace has no effect.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

import com.navercorp.pinpoint.bootstrap.context.IKpisRegistry;
import com.navercorp.pinpoint.bootstrap.context.Trace;

public class AsyncTraceRpcKpisRegistry implements IKpisRegistry {

    @Override
    public void record(Trace asynchDelegateTrace, long elapsedRcpRecordedSoFar, long elapsedRecordedSoFar) {
    }

    public final void close() {
    }

}

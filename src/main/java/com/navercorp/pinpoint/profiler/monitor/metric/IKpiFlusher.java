/*
 * Declares a runnable that records a trace's elapsed times, flagged as asynchronous or not.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

public interface IKpiFlusher<T> extends Runnable {

	void record(T trace, long elapsedRpcRecordedSoFar, long elapsedRecordedSoFar, boolean asynTrace);

}

/*
 * Lifecycle contract for the RASP reporting component, with start and stop.
 */
package com.navercorp.pinpoint.profiler.arms.rasp;

public interface RaspMonitor {

	void start();
	void stop();
}

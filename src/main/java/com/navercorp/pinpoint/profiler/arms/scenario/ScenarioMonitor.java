/*
 * Lifecycle contract for scenario monitoring with start and stop.
 */
package com.navercorp.pinpoint.profiler.arms.scenario;

/**
 * 业务监控
 */
public interface ScenarioMonitor {

	void start();
	void stop();

}

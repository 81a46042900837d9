/*
 * Lifecycle contract of start and stop, implemented by DefaultTprofMonitor.
 */
package com.navercorp.pinpoint.profiler.arms.tprof;

/**
 * JSTack plus monitor.
 *
 */
public interface TprofMonitor {

    public void start();

    public void stop();
}

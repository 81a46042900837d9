/*
 * Extends a metric stat value with the minimum, maximum and total of its timed values.
 */
package com.navercorp.pinpoint.profiler.monitor.metric.metric;

public interface MetricTimerStatValue extends MetricStatValue {
    long getMinTime();

    long getMaxTime();

    long getTotalTime();
}

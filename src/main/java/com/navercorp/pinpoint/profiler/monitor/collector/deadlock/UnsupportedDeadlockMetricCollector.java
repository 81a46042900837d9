/*
 * DeadlockMetricCollector whose collect always returns null and whose toString returns the class
 * name, so callers must accept a null sample.
 */
package com.navercorp.pinpoint.profiler.monitor.collector.deadlock;

import com.navercorp.pinpoint.thrift.dto.TDeadlock;

public class UnsupportedDeadlockMetricCollector implements DeadlockMetricCollector {

    @Override
    public TDeadlock collect() {
        return null;
    }

    @Override
    public String toString() {
        return "UnsupportedDeadlockMetricCollector";
    }
}

/*
 * Carries the timestamp that transmit stamps into headers instead of the current time.
 */
package com.navercorp.pinpoint.profiler.sender;

public interface ITimeAware {

    void setTimestamp(long timestamp);

    long getTimestamp();
}

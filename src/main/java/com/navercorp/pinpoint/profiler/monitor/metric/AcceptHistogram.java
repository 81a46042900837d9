/*
 * Accepts response-time counts for a qualifier's time slot.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

public interface AcceptHistogram {
    boolean addResponseTime(String qualifier, short slotTime, int counts, boolean sameSlotTime);
}

package com.navercorp.pinpoint.guava;

/**
 * Time ranges (e.g. the RPC calls of a trace); timeRange() is the time they cover, in milliseconds.
 */
public interface RangeSet {

    long timeRange();
}

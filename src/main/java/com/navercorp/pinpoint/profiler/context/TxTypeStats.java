/*
 * Maps each transaction type to three atomic counters in a concurrent map, so threads can register
 * and update types without locks; reset empties the map.
 */
package com.navercorp.pinpoint.profiler.context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counters of each transaction type (txType) within the current sampling window.
 */
public class TxTypeStats {

    private final ConcurrentMap<String, TxTypeCounters> counters = new ConcurrentHashMap<String, TxTypeCounters>();

    public boolean isNewTxtype(String txType) {
        return !counters.containsKey(txType);
    }

    /**
     * Calling isNewTxtype and then this is not atomic, but when two threads add the same type,
     * putIfAbsent keeps the first counters.
     */
    public void putIfAbsent(String txType) {
        counters.putIfAbsent(txType, new TxTypeCounters());
    }

    /**
     * Returns null for a type never added, or one added before the last reset.
     */
    public TxTypeCounters get(String txType) {
        return counters.get(txType);
    }

    public void reset() {
        counters.clear();
    }

    public static class TxTypeCounters {
        public final AtomicInteger totalCount = new AtomicInteger();
        public final AtomicInteger errCount = new AtomicInteger();
        public final AtomicInteger latentCount = new AtomicInteger();
    }
}

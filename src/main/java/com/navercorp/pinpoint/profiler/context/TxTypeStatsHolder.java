package com.navercorp.pinpoint.profiler.context;

/**
 * The agent's one set of transaction-type counters, shared by the sampler and the trace code.
 */
public enum TxTypeStatsHolder {
    INSTANCE;

    private final TxTypeStats stats = new TxTypeStats();

    public TxTypeStats getStats() {
        return stats;
    }
}

/*
 * A sampling policy keyed by transaction type. It gives yes/no decisions for the normal, error and
 * high-latency cases, and holds appending rules that are added by tier, type, URI and start time
 * and then queried by type and URI.
 */
package com.navercorp.pinpoint.bootstrap.sampler;

import com.navercorp.pinpoint.guava.RangeSet;

/**
 * Decides which transactions are sampled, per transaction type (txType).
 */
public interface Sampler {

    boolean isSampling(String txType);

    boolean isSamplingOnErrorSuppressed(String txType);

    boolean isSamplingHighLatency(String tier, String txType, long selfLatency);

    boolean isSamplingHighLatency(String tier, String txType, long traceStartTime, RangeSet rpcDurations);

    boolean isSamplingOnErrorEnabled(String txType);

    void addAppendingRule(String tier, String txType, String uri, long traceStartTime);

    boolean isSamplingOnAppendingRule(String txType, String uri);
}

/*
 * Collects latency distributions for traces in six concurrent HdrHistogram histograms, split into
 * self versus total time and into active, error or normal outcome. Callers hand each measurement
 * to record, which clamps both durations, derives self time as total minus RPC time and writes one
 * value into the self and one into the total histogram of a single category. The getters expose
 * the live histograms to other components, reset clears all six in place, and isEmpty reports
 * whether any value has been recorded since.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import org.HdrHistogram.AtomicHistogram;

public class RpcKpisMetric {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(RpcKpisRegistryFlusher.class);
    /**
     * Upper bound the histograms accept; record clamps both durations to it, so larger inputs are
     * counted at this value instead of exceeding the histogram range.
     */
    public static final int HIGHEST_TRACKABLE_VALUE = 3600000;
    /**
     * Two significant digits keeps each recorded value within about 1% precision while bounding
     * histogram memory.
     */
    public static final int NUMBER_OF_SIGNIFICANT_VALUE_DIGITS = 2;
    /**
     * AtomicHistogram lets recordValue be called from several threads without external locking.
     */
    private AtomicHistogram selfLatency;
    private AtomicHistogram selfActiveLatency;
    private AtomicHistogram selfErrorLatency;
    private AtomicHistogram totalLatency;
    private AtomicHistogram totalActiveLatency;
    private AtomicHistogram totalErrorLatency;

    public RpcKpisMetric() {
        initHistograms();
    }

    private void initHistograms() {
        selfLatency = new AtomicHistogram(HIGHEST_TRACKABLE_VALUE, NUMBER_OF_SIGNIFICANT_VALUE_DIGITS);
        selfActiveLatency = new AtomicHistogram(HIGHEST_TRACKABLE_VALUE, NUMBER_OF_SIGNIFICANT_VALUE_DIGITS);
        selfErrorLatency = new AtomicHistogram(HIGHEST_TRACKABLE_VALUE, NUMBER_OF_SIGNIFICANT_VALUE_DIGITS);
        totalLatency = new AtomicHistogram(HIGHEST_TRACKABLE_VALUE, NUMBER_OF_SIGNIFICANT_VALUE_DIGITS);
        totalActiveLatency = new AtomicHistogram(HIGHEST_TRACKABLE_VALUE, NUMBER_OF_SIGNIFICANT_VALUE_DIGITS);
        totalErrorLatency = new AtomicHistogram(HIGHEST_TRACKABLE_VALUE, NUMBER_OF_SIGNIFICANT_VALUE_DIGITS);
    }

    public AtomicHistogram getTotalActiveLatency() {
        return totalActiveLatency;
    }

    public AtomicHistogram getSelfActiveLatency() {
        return selfActiveLatency;
    }

    public AtomicHistogram getSelfLatency() {
        return selfLatency;
    }

    public AtomicHistogram getSelfErrorLatency() {
        return selfErrorLatency;
    }

    public AtomicHistogram getTotalLatency() {
        return totalLatency;
    }

    public AtomicHistogram getTotalErrorLatency() {
        return totalErrorLatency;
    }

    /**
     * An active measurement always goes to the active pair, even if the trace has an error; the
     * error check runs only for inactive ones.
     */
    public final void record(Trace trace, long elapsedRcpRecordedSoFar, long elapsedTotalRecordedSoFar, boolean active) {
        // clamp to the histograms' trackable range
        long totalElapsed = Math.min(HIGHEST_TRACKABLE_VALUE, elapsedTotalRecordedSoFar);
        long rpcElapsed = Math.min(HIGHEST_TRACKABLE_VALUE, elapsedRcpRecordedSoFar);
        // Example: total 500 and RPC 200 give self 300; total 4000000 and RPC 100 clamp total to
        // 3600000 and give self 3599900.
        long selfElapsed = totalElapsed - rpcElapsed;
        if (active) {
            this.selfActiveLatency.recordValue(selfElapsed);
            this.totalActiveLatency.recordValue(totalElapsed);
        } else if (trace.isErrorExist()) {
            // Logs the trace identifiers at warn level for every inactive error trace before its
            // values are recorded.
            LOGGER.warn("KPI record error trace the traceId is "
                    + "{} txtype is {} is call-chain {} is forced call chain {}",
                    new Object[]{trace.getTraceId().getZipkinTraceID(), trace.getTraceId().getTxType(),
                    Boolean.valueOf(trace.getTraceId().isCallChain()), Boolean.valueOf(trace.isForcedCallChain())});
            this.selfErrorLatency.recordValue(selfElapsed);
            this.totalErrorLatency.recordValue(totalElapsed);
        } else {
            this.selfLatency.recordValue(selfElapsed);
            this.totalLatency.recordValue(totalElapsed);
        }
    }

    public void reset() {
        // Histograms are reset in place, so references already returned by the getters stay valid.
        this.selfLatency.reset();
        this.selfActiveLatency.reset();
        this.selfErrorLatency.reset();
        this.totalLatency.reset();
        this.totalActiveLatency.reset();
        this.totalErrorLatency.reset();
    }

    public boolean isEmpty() {
        // Checking only the total histograms is enough because record always writes a total value
        // alongside each self value.
        return totalLatency.getTotalCount() <= 0 && totalErrorLatency.getTotalCount() <= 0
            && totalActiveLatency.getTotalCount() <= 0;
    }

    @Override
    public String toString() {
        // Only the normal and error pairs are printed; the active pair is left out.
        return "RpcKpisMetric [selfLatency= " + selfLatency + ", totalLatency= " + totalLatency
                + "selfErrorLatency= " + selfErrorLatency + "totalErrorLatency= " + totalErrorLatency + "]";
    }
}

/*
 * Aggregates per-trace KPI samples and flushes them on one scheduled thread, in runs aligned to
 * wall-clock multiples of a window. The window is read from config under the given prefix, falling
 * back to 60000 ms. init then gets the flusher from the subclass hook and schedules it. record
 * hands each trace to that flusher. onConfigChange swaps the sink and reschedules only when the
 * window length changed, and close stops the thread.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.IKpisRegistry;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.sender.AsyncSink;
import com.navercorp.pinpoint.profiler.sender.ITimeAwareThriftWrapper;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TBase;

public abstract class AbstractKpisRegistry<V extends TBase, T extends Trace> implements IKpisRegistry<T> {

    protected AsyncSink<ITimeAwareThriftWrapper<V>> sink;
    
    protected ProfilerConfig profilerConfig;
    
    protected AgentInformation agentInfo;
    
    /**
     * Window length in milliseconds; this default is used only when the config key is absent.
     */
    protected int flushInterval = 60000;
    
    private IKpiFlusher<T> flusher;
    
    ScheduledFuture<?> flusherStopHandle;
    
    private ScheduledExecutorService flusherThread;
    
    private String propsPrefix;
    
    public AbstractKpisRegistry(AsyncSink<ITimeAwareThriftWrapper<V>> sink, ProfilerConfig profilerConfig,
            AgentInformation agentInfo, String propsPrefix) {
        this.sink = sink;
        this.profilerConfig = profilerConfig;
        this.agentInfo = agentInfo;
        this.propsPrefix = propsPrefix;
        this.flushInterval = this.profilerConfig.readInt(this.propsPrefix + "aggr.window", this.flushInterval);
        
        // initFlusher runs inside this superclass constructor, so subclass field initializers have
        // not run yet when it is called.
        init();
    }
    
    private void init() {
        this.flusher = initFlusher();
        long initialDelay = remainderToNextFlushInterval(this.flushInterval);
        flusherThread = Executors.newSingleThreadScheduledExecutor(new PinpointThreadFactory("Pinpoint-KpisFlusher-" + propsPrefix, true));
        flusherStopHandle = flusherThread.scheduleAtFixedRate(this.flusher, initialDelay, this.flushInterval, TimeUnit.MILLISECONDS);
        
    }
    
    /**
     * Must return the flusher that both record and the scheduled runs use; it is created once and
     * kept across reschedules.
     */
    protected abstract IKpiFlusher initFlusher();
    
    protected void onConfigChange(AsyncSink<ITimeAwareThriftWrapper<V>> sink) {
        this.sink = sink;
        // Falls back to 60000, not the current window, so removing the key resets the window to
        // the default.
        int newFlushInterval = this.profilerConfig.readInt(propsPrefix + "aggr.window", 60000);
        if (newFlushInterval != flushInterval) {
            flushInterval = newFlushInterval;
            // cancel(true) may interrupt a flush in progress; the same flusher object is
            // rescheduled, so its accumulated state carries over.
            flusherStopHandle.cancel(true);
            flusherStopHandle = flusherThread.scheduleAtFixedRate(this.flusher, remainderToNextFlushInterval(this.flushInterval), this.flushInterval, TimeUnit.MILLISECONDS);
        }
    }
    
    // Milliseconds until the next wall-clock boundary that is a multiple of flushInterval
    protected final long remainderToNextFlushInterval(long flushInterval) {
        long now = System.currentTimeMillis();
        // Example with window 60000 and now 125000: 125000/60000 is 2, the boundary is
        // 120000+60000 = 180000, and the result is 55000. At exactly 120000 it returns a full
        // 60000, never zero.
        long rounded = ((flushInterval * (now / flushInterval)) + flushInterval);
        return rounded - now;
    }
    
    @Override
    public final void record(T trace, long elapsedRcpRecordedSoFar, long elapsedTotalRecordedSoFar) {
        flusher.record(trace, elapsedRcpRecordedSoFar, elapsedTotalRecordedSoFar, false);
    }

    public void close() throws IOException {
        // Interrupts a running flush and drops pending scheduled runs without waiting.
        flusherThread.shutdownNow();
    }

}

/*
 * Wraps a registry so KPI recording can be switched on and off at runtime through config changes.
 * refresh runs once in the constructor and again on each config change. When the sender is
 * enabled, it creates the delegate or passes the sender's current sink to the existing one. When
 * the sender is disabled, it closes the delegate and clears the field. record drops traces while
 * no delegate exists.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

import com.navercorp.pinpoint.bootstrap.config.IConfig;
import com.navercorp.pinpoint.bootstrap.config.IConfigChangeListener;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.IKpisRegistry;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.sender.ApmDataSender;
import com.navercorp.pinpoint.profiler.sender.ITimeAwareThriftWrapper;

import org.apache.thrift.TBase;

public abstract class AbstractKpisRegistryProxy<V extends TBase, T extends Trace> implements IKpisRegistry<T>, IConfigChangeListener {

    private static final PLogger logger = PLoggerFactory.getLogger(AbstractKpisRegistryProxy.class);

    /**
     * volatile so recording threads see the delegate that refresh creates or clears.
     */
    protected volatile AbstractKpisRegistry<V, T> delegate;

    protected final ApmDataSender<ITimeAwareThriftWrapper<V>> kpiSender;

    protected final AgentInformation agentInfo;

    protected final ProfilerConfig profilerConfig;

    public AbstractKpisRegistryProxy(ApmDataSender<ITimeAwareThriftWrapper<V>> kpiSender, ProfilerConfig profilerConfig,
            AgentInformation agentInfo) {
        this.kpiSender = kpiSender;
        this.agentInfo = agentInfo;
        this.profilerConfig = profilerConfig;
        refresh();
        // Registration comes after the first refresh, so a delegate, if enabled, already exists
        // before any change callback.
        ProfilerConfig.CHANGES_HADNLER.register4Change(this);
    }

    protected final void refresh() {
        if (kpiSender != null && kpiSender.enabled()) {
            logger.info(kpiSender.getName() + " feature is enabled, initializing");
            if (delegate == null) {
                delegate = initDelegate();
            } else {
                delegate.onConfigChange(kpiSender.getSink());
            }
        } else {
            // Closing before nulling empties the sink and stops the flusher thread; nulling alone
            // would leave that thread running.
            close();
            delegate = null;
        }
    }

    protected abstract AbstractKpisRegistry<V, T> initDelegate();

    @Override
    public final void record(T trace, long elapsedRcpRecordedSoFar, long elapsedRecordedSoFar) {
        // A null delegate means disabled, so the trace is dropped. It is read once, as a config
        // change may set it to null meanwhile.
        AbstractKpisRegistry<V, T> delegate = this.delegate;
        if (delegate != null) {
            delegate.record(trace, elapsedRcpRecordedSoFar, elapsedRecordedSoFar);
        }
    }

    @Override
    public final void onConfigChange(IConfig config) {
        refresh();
    }

    public final void close() {
        if (delegate != null) {
            try {
                if (kpiSender != null) {
                    // Queued KPI data is discarded rather than sent.
                    kpiSender.getSink().clear();
                }
                delegate.close();
            } catch (Throwable t) {
                // Any failure is only logged, so refresh still goes on to set the delegate to
                // null.
                logger.error("Failed to close delegate kpis registry {} caused by {}", kpiSender.getName(), t);
            }
        }
    }

}

/*
 * Registers RPC KPI metrics by reusing AbstractKpisRegistry for TKpiMessage output keyed by Trace,
 * passing the "profiler.rpckpis." prefix to the base class and supplying an RpcKpisRegistryFlusher
 * built from inherited state.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

import com.huawei.apm.thrift.TKpiMessage;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.sender.AsyncSink;
import com.navercorp.pinpoint.profiler.sender.ITimeAwareThriftWrapper;

public class RpcKpisRegistry extends AbstractKpisRegistry<TKpiMessage, Trace> {

    public RpcKpisRegistry() {
        // Passes null for sink, configuration and agent information.
        this(null, null, null);
    }

    public RpcKpisRegistry(AsyncSink<ITimeAwareThriftWrapper<TKpiMessage>> sink,
        ProfilerConfig profilerConfig, AgentInformation agentInfo) {
        super(sink, profilerConfig, agentInfo, "profiler.rpckpis.");
    }

    @Override
    protected IKpiFlusher<Trace> initFlusher() {
        // flushInterval, like the other arguments, is an inherited field, not a constructor
        // parameter.
        return new RpcKpisRegistryFlusher(profilerConfig, sink, flushInterval, agentInfo);
    }
}

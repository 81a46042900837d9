/*
 * Supplies the RPC KPI registry behind a proxy built from an ApmDataSender, the profiler
 * configuration and agent information. Its only own logic creates the delegate, an RpcKpisRegistry
 * fed by the sender's sink.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

import com.huawei.apm.thrift.TKpiMessage;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.sender.ApmDataSender;
import com.navercorp.pinpoint.profiler.sender.ITimeAwareThriftWrapper;

public class RpcKpisRegistryProxy extends AbstractKpisRegistryProxy<TKpiMessage, Trace> {
    
	public RpcKpisRegistryProxy(final ApmDataSender<ITimeAwareThriftWrapper<TKpiMessage>> rpcKpisSender,
    		final ProfilerConfig profilerConfig, AgentInformation agentInfo) {
        super(rpcKpisSender, profilerConfig,agentInfo);
    }

    @Override
    protected AbstractKpisRegistry<TKpiMessage,Trace> initDelegate() {
        return new RpcKpisRegistry(kpiSender.getSink(), profilerConfig,agentInfo);
    }
}

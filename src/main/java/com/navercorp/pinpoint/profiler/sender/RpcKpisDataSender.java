/*
 * Sender for wrapped RPC KPI messages: transmit uses each message's own timestamp and serializes
 * the unwrapped bean, and everything else is inherited from ApmDataSender.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.huawei.apm.thrift.TKpiMessage;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.profiler.AgentInformation;

public class RpcKpisDataSender extends ApmDataSender<ITimeAwareThriftWrapper<TKpiMessage>> {

    public RpcKpisDataSender(ProfilerConfig profilerConfig, AgentInformation agentInformation, String senderPropsPrefix) {
        super(profilerConfig, agentInformation, senderPropsPrefix);
    }
}

/*
 * Sender for wrapped SQL KPI messages: transmit uses each message's own timestamp and serializes
 * the unwrapped bean, and everything else is inherited from ApmDataSender.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.huawei.apm.thrift.TSQLKPIMessage;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.profiler.AgentInformation;

public class SqlKpisDataSender extends ApmDataSender<ITimeAwareThriftWrapper<TSQLKPIMessage>> {

    public SqlKpisDataSender(ProfilerConfig profilerConfig, AgentInformation agentInformation, String senderPropsPrefix) {
        super(profilerConfig, agentInformation, senderPropsPrefix);
    }
}

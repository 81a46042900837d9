/*
 * Sender whose DTO is a list of metrics, so transmit serializes it with serializeList; the rest of
 * its behavior and configuration comes from ApmDataSender under the given prefix.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.huawei.apm.thrift.TMetric;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.profiler.AgentInformation;

import java.util.List;

public class AgentStatDataSender extends ApmDataSender<List<TMetric>> {

    public AgentStatDataSender(ProfilerConfig profilerConfig, AgentInformation agentInformation,
            String senderPropsPrefix) {
        super(profilerConfig, agentInformation, senderPropsPrefix);
    }
}

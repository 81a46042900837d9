package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.profiler.AgentInformation;

import org.apache.thrift.TBase;

/**
 * A sender for callers that hand their DTOs to send(): each DTO is queued and then written to the transmission
 * strategies. Nothing is queued while the sender is disabled.
 */
public class QueuedDataSender extends ApmDataSender<TBase<?, ?>> {

    public QueuedDataSender(ProfilerConfig profilerConfig, AgentInformation agentInformation, String senderPropsPrefix) {
        super(profilerConfig, agentInformation, senderPropsPrefix);
    }

    @Override
    public boolean send(TBase<?, ?> data) {
        return enabled() && getSink().offer(data);
    }
}

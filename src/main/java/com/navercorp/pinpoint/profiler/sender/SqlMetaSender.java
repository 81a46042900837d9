/*
 * Sender for plain SQL metadata beans, which are not wrappers, so each header gets the current
 * time; everything else is inherited from ApmDataSender.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.huawei.apm.thrift.TSQLMeta;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.profiler.AgentInformation;

public class SqlMetaSender extends ApmDataSender<TSQLMeta> {

    public SqlMetaSender(ProfilerConfig profilerConfig, AgentInformation agentInformation, String senderPropsPrefix) {
        super(profilerConfig, agentInformation, senderPropsPrefix);
    }

}

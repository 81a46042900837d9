/*
 * Transmission strategy with no output stream: createOutput returns null and send writes nothing,
 * only returning the byte count. flush and stop therefore do nothing for it.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.profiler.AgentInformation;

import java.io.BufferedOutputStream;

public class StdoutTransmissionStrategy extends TransmissionStrategy {

    public StdoutTransmissionStrategy(ProfilerConfig profilerConfig, AgentInformation agentInformation,
                                      String senderPropsPrefix) throws Throwable {
        super(profilerConfig, agentInformation, senderPropsPrefix);
    }

    @Override
    public BufferedOutputStream createOutput() {
        return null;
    }

    @Override
    public int send(byte[] dtoBytes, long timestamp) {
        return dtoBytes.length;
    }

}

/*
 * Span sender fixed to the "profiler.spans.pinpoint." property prefix, so all of its settings,
 * including the transmissions list, are read under that prefix.
 */
package com.navercorp.pinpoint.profiler.sender.spans;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.profiler.AgentInformation;

@SuppressWarnings("unused")
public class PinpointDataSender extends SpansDataSender {
  protected TraceContext traceContext;

  public PinpointDataSender(ProfilerConfig profilerConfig, AgentInformation agentInfo) {
    super(profilerConfig, agentInfo, "profiler.spans.pinpoint.");
  }
}

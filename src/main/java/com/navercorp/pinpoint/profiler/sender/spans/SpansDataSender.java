/*
 * Generic span sender that uses the ApmDataSender queueing and transmission path for plain Object
 * messages and skips the registration step. Its send methods are final pass-throughs to the
 * parent.
 */
package com.navercorp.pinpoint.profiler.sender.spans;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.sender.ApmDataSender;

import java.util.Collection;

@SuppressWarnings("unused")
public class SpansDataSender extends ApmDataSender<Object> {
  protected TraceContext traceContext;

  public SpansDataSender(ProfilerConfig profilerConfig, AgentInformation agentInformation, String senderPropsPrefix) {
    super(profilerConfig, agentInformation, senderPropsPrefix);
  }

  /**
   * Only stores the context; no code shown in this class reads the field.
   */
  public final void setTraceContext(TraceContext traceContext) {
    this.traceContext = traceContext;
  }

  @Override
  protected void register() {
    // no-op
  }

  /**
   * Final, so subclasses cannot change the batch path, which behaves exactly as the parent's.
   */
  @Override
  public final void sendPacketN(Collection<Object> messageList) {
    super.sendPacketN(messageList);
  }

  @Override
  public final void sendPacket(Object dto) {
    super.sendPacket(dto);
  }

}

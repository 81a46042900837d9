/*
 * Span sender that takes Thrift objects into the parent's async queue and hands them to a
 * ZipkinWithCallStackDataSender, singly or in batches. It sends through that delegate instead of
 * through transmission strategies of its own. The trace context is stored here, forwarded to the
 * delegate, and pushed to it again after each config change. If building the delegate fails, the
 * delegate field stays null and drained messages are logged and dropped. Stopping is forwarded to
 * the delegate.
 */
package com.navercorp.pinpoint.profiler.sender.spans;

import com.navercorp.pinpoint.bootstrap.config.IConfig;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.sender.ApmDataSender;
import com.navercorp.pinpoint.profiler.sender.AsyncQueueingExecutor;
import com.navercorp.pinpoint.profiler.sender.AsyncQueueingExecutorListener;
import com.navercorp.pinpoint.profiler.sender.TransmissionStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.thrift.TBase;

public class SpansDataSenderProxy extends ApmDataSender<Object> {
  /**
   * Null when construction in init failed; every use below checks for null first.
   */
  private ZipkinWithCallStackDataSender delegate;
  protected TraceContext traceContext;

  public SpansDataSenderProxy(ProfilerConfig profilerConfig, AgentInformation agentInfo, String propsPrefix) {
    super(profilerConfig, agentInfo, propsPrefix);
  }

  @Override
  protected final void init(ProfilerConfig profilerConfig, AgentInformation agentInformation, String senderPropsPrefix) {
    try {
      // Any Throwable is caught, so a failing delegate leaves this sender in place with a null
      // delegate.
      delegate = new ZipkinWithCallStackDataSender(profilerConfig, agentInformation);
    } catch (Throwable ex) {
     logger.error("init ZipkinWithCallStackDataSender failed");
    }
  }

  @Override
  public final void onConfigChange(IConfig config) {
    super.onConfigChange(config);
    // Pushes the stored context to the delegate again after the parent has handled the new config.
    setTraceContext(traceContext);
  }

  @Override
  protected final List<TransmissionStrategy> initTransmissionStrategies(ProfilerConfig profilerConfig, AgentInformation agentInformation,
                                                                  String senderPropsPrefix) {
    // An empty strategy list means this sender transmits nothing itself; all output goes through
    // the delegate.
    return Collections.<TransmissionStrategy>emptyList();
  }

  public final void setTraceContext(TraceContext traceContext) {
    this.traceContext = traceContext;
    if (delegate != null) {
      this.delegate.setTraceContext(traceContext);
    }
  }

  @Override
  public boolean send(TBase<?, ?> data) {
    if (enabled()) {
      logger.debug("send: adding span to queue");
      // The result is whatever the executor's offer reports.
      return executor.offer(data);
    }
    // nothing is queued while disabled
    return true;
  }

  @Override
  protected AsyncQueueingExecutor<Object> createAsyncQueueingExecutor(int queueSize, String executorName) {
    AsyncQueueingExecutor<Object> executor = new AsyncQueueingExecutor<>(queueSize, executorName);
    AsyncQueueingExecutorListener<Object> listener = new AsyncQueueingExecutorListener<Object>() {
      @Override
      public final void execute(Collection<Object> messageList) {
        // Enabled state is checked again when the queue drains, so messages queued before the
        // sender was disabled are dropped rather than sent.
        if (!enabled()) {
          logger.info("sender {} is disabled dropping messages {}", name, messageList);
          return;
        }

        if (delegate != null) {
          delegate.sendPacketN(messageList);
        } else {
          logger.error("delegate is empty data {} will be dropped", messageList);
        }
      }

      @Override
      public final void execute(Object message) {
        if (!enabled()) {
          logger.info("sender {} is disabled dropping message {}", name, message);
          return;
        }

        if (delegate != null) {
          delegate.sendPacket(message);
        } else {
          logger.error("delegate is empty data {} will be dropped", message);
        }
      }
    };
    // Attaching this listener sends every drained message to the delegate.
    executor.setListener(listener);
    return executor;
  }

  @Override
  protected final void stopInner() {
    // Only the delegate needs stopping here, because the proxy holds no transmission strategies of
    // its own.
    if (delegate != null) {
      delegate.stop();
    }
  }
}

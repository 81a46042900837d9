/*
 * Builds the list of transmission strategies for a sender from a comma-separated list of class
 * names in the profiler config, read under the sender's property prefix. Each class is created
 * reflectively through its (ProfilerConfig, AgentInformation, String) constructor. An entry that
 * fails to load or construct is logged and skipped, so the returned list can be shorter than the
 * configured one, or empty.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.profiler.AgentInformation;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class TransmissionStrategyFactory {
  public static final String TRANSMISSION_STRATEGIES_KEY = "transmissions";

  public static final PLogger LOGGER = PLoggerFactory.getLogger(TransmissionStrategyFactory.class);

  public static List<TransmissionStrategy> createTransmissionStrategies(
      ProfilerConfig profilerConfig, AgentInformation agentInformation, String senderPropsPrefix) {
    // The key is the prefix plus "transmissions", so the prefix "profiler.spans.pinpoint." reads
    // "profiler.spans.pinpoint.transmissions". When the key is unset, the single NamePipeStrategy
    // class name is used.
    String transmissionStrategiesStr = profilerConfig.readString(
        senderPropsPrefix + TRANSMISSION_STRATEGIES_KEY,
        "com.navercorp.pinpoint.profiler.sender.NamePipeStrategy");

    List<TransmissionStrategy> strategies = new ArrayList<>();
    // Each comma-separated entry, trimmed, is taken as a fully qualified class name.
    for (String transmissionStrategy : transmissionStrategiesStr.trim().split(",")) {
      try {
        final Constructor<TransmissionStrategy> constructor = (Constructor<TransmissionStrategy>) Class
            .forName(transmissionStrategy.trim())
            .getConstructor(ProfilerConfig.class, AgentInformation.class, String.class);
        strategies.add(
            constructor.newInstance(profilerConfig, agentInformation, senderPropsPrefix));
      } catch (Exception e) {
        LOGGER.error("Init transmission {} failed, caused by {}", transmissionStrategiesStr, e);
      }
    }
    return strategies;
  }
}

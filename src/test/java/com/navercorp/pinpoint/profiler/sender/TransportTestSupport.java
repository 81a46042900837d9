/*
 * Builds the agent's real Guice injector from key, value settings and a fixed AgentInformation,
 * with agent id agent-1 and application app-1, for the sender tests in this package.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.navercorp.pinpoint.bootstrap.AgentOption;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.context.module.ApplicationContextModule;

import java.util.Properties;

final class TransportTestSupport {

    private TransportTestSupport() {
    }

    /**
     * The agent's injector on the given settings (key, value, key, value...).
     */
    static Injector injector(String... settings) {
        // Pairs are read two at a time, so an odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        Properties properties = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        // The file header context that DataSenderTransmissionTest expects depends on these values.
        AgentInformation agentInformation = new AgentInformation("agent-1", "app-1", "demo", "1", "", "", "", "", "demo", null);
        return Guice.createInjector(new ApplicationContextModule(
                new AgentOption(new DefaultProfilerConfig(properties)), agentInformation));
    }
}

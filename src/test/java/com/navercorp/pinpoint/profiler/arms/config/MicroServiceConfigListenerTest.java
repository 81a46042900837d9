/*
 * Builds MicroServiceAcmConfigListener through the agent's Guice module against a local config
 * server and checks that published rules reach the static rule holders. Mock rules published
 * before start are loaded while start runs. Later pushes to the app's settings, lossless, degrade
 * and mock data ids reach the registered change listener, LosslessRuleConstants, DegradeCenter and
 * MockRuleConstants. A second round of pushes then replaces or clears each of these. reset shuts
 * down the microservice config client after the test, closes the server and puts every touched
 * static back.
 */
package com.navercorp.pinpoint.profiler.arms.config;

import com.google.inject.Guice;
import com.navercorp.pinpoint.bootstrap.AgentOption;
import com.navercorp.pinpoint.bootstrap.config.ConfigFactory;
import com.navercorp.pinpoint.bootstrap.config.DiamondProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.listener.MicroServiceACMChangeListener;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LosslessRuleConstants;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MockRuleConstants;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.nacos.NacosServerStandIn;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.context.module.ApplicationContextModule;
import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The listener the agent's module makes, started against the config-server stand-in.
 */
public class MicroServiceConfigListenerTest {

    /**
     * This value is also set as profiler.acm.region.id, so the listener reads the group that the
     * test publishes to.
     */
    private static final String GROUP = "rules";

    private NacosServerStandIn server;

    @After
    public void reset() throws Exception {
        // The client is shut down and its private static field is set to null, so a later start
        // creates a new client.
        if (NacosConfigFactory.getMicroServiceConfigService() != null) {
            NacosConfigFactory.getMicroServiceConfigService().shutDown();
            // a later start without a config server would otherwise keep using this closed client
            Field service = NacosConfigFactory.class.getDeclaredField("MICRO_SERVICE_CONFIG_SERVICE");
            service.setAccessible(true);
            service.set(null, null);
        }
        if (server != null) {
            server.close();
        }
        // Every static that the test or the listener touches is put back to an empty or false
        // value.
        ArmsApmConstants.appId = "";
        ArmsApmConstants.mscAppId = "";
        ArmsApmConstants.mscLicenseKey = "";
        ConfigFactory.isVPC = false;
        LosslessRuleConstants.LOSS_LESS_RULE = null;
        MockRuleConstants.MOCK_RULES = Collections.emptyList();
        CanaryConstants.ROCKET_MQ_CONSUMER_EXCLUDED_TAGS = new HashSet<String>();
        CanaryConstants.ROCKET_MQ_EXCLUDED_TAG_CHANGE_FLAG = false;
        DegradeCenter.setDegradeContext(null);
        DegradeCenter.invoke();
    }

    @Test
    public void publishedRulesEndInTheHoldersAndALaterChangeReplacesThem() throws Exception {
        // Finds a free port and releases it, so the server can bind to it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server's log is sent to a stream that drops every byte.
        server = new NacosServerStandIn(port, new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));
        // The published data ids use these ids with '-' for '@', as in micro.service.mock.t-app,
        // and the degrade id is built from the license key.
        ArmsApmConstants.appId = "t@app";
        ArmsApmConstants.mscAppId = "t@app";
        ArmsApmConstants.mscLicenseKey = "t@lic";
        ConfigFactory.isVPC = true;
        // Published before start, so the two rules are already in the holder when start returns,
        // and the assert that follows needs no wait.
        server.publish("micro.service.mock.t-app", GROUP, null, "{\"rules\":[{},{}]}");
        Properties settings = new Properties();
        settings.setProperty("profiler.acm.endpoint", "127.0.0.1");
        settings.setProperty("profiler.acm.endpoint.port", String.valueOf(port));
        settings.setProperty("profiler.acm.region.id", GROUP);
        // The endpoint and port point at the local server, and the region id selects the group.
        DiamondProfilerConfig config = new DiamondProfilerConfig(settings);
        AgentInformation agentInformation = new AgentInformation("test-agent", "t@app", "test-app", "1.0",
                "", "", "", "project", "test-app", null);
        // The listener is made by the module's injector so it is wired as in the agent. It
        // subscribes only when start is called, after the change listener is added.
        MicroServiceAcmConfigListener listener = Guice.createInjector(new ApplicationContextModule(
                new AgentOption(config), agentInformation)).getInstance(MicroServiceAcmConfigListener.class);
        // Set from the config client's callback and read by the polling thread.
        final AtomicReference<Properties> told = new AtomicReference<Properties>();
        listener.addListener(new MicroServiceACMChangeListener() {
            @Override
            public void action(Properties properties, Map<String, Object> context) {
                told.set(properties);
            }
        });
        listener.start();
        assertEquals(2, MockRuleConstants.MOCK_RULES.size());

        // Four pushes in one go: app settings, which are flattened to
        // profiler.dubbo.isOutlierEnabled for the change listener; a lossless rule; a degrade flag
        // for the license; and a mock list cut down from two rules to one.
        server.publish("micro.service.t-app", GROUP, null, "{\"profiler\":{\"dubbo\":{\"isOutlierEnabled\":true}}}");
        server.publish("micro.service.lossless.t-app", GROUP, null, "{\"rules\":{\"enable\":\"true\",\"aligned\":true}}");
        server.publish("micro.service.user.degrade.t-lic", GROUP, null, "{\"metricsReport\":true}");
        server.publish("micro.service.mock.t-app", GROUP, null, "{\"rules\":[{}]}");
        // Waits until all four pushes show, in whatever order they were applied.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return told.get() != null && LosslessRuleConstants.LOSS_LESS_RULE != null
                        && DegradeCenter.degradeMetricsReport() && MockRuleConstants.MOCK_RULES.size() == 1;
            }
        });
        assertEquals("true", told.get().getProperty("profiler.dubbo.isOutlierEnabled"));
        assertTrue(LosslessRuleConstants.LOSS_LESS_RULE.getAligned());

        // Second round: an empty object clears the lossless rule to null. A degrade push with only
        // serviceQuery turns metricsReport off, so degrade flags are replaced, not merged.
        // emptyRule clears the mock rules.
        server.publish("micro.service.lossless.t-app", GROUP, null, "{}");
        server.publish("micro.service.user.degrade.t-lic", GROUP, null, "{\"serviceQuery\":true}");
        server.publish("micro.service.mock.t-app", GROUP, null, "{\"emptyRule\":true}");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LosslessRuleConstants.LOSS_LESS_RULE == null && DegradeCenter.degradeServiceQuery()
                        && !DegradeCenter.degradeMetricsReport() && MockRuleConstants.MOCK_RULES.isEmpty();
            }
        });
    }

    /**
     * At most 100 polls at 100 ms, about 10 s, then a final check that fails with the message.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue("rules not applied within 10 s", condition.call());
    }
}

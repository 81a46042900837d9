/*
 * Checks how lines stored in the shared ArmsStoreServer reach the senders. The profiling, RASP and
 * scenario monitors are started from an injector whose three sender bindings are replaced by
 * RecordingSenders, so every sent DTO can be inspected. The licence key and app id are static, so
 * they are set before each test and restored after it. Sending happens within store(), since every
 * test inspects the recorded list straight after storing.
 */
package com.navercorp.pinpoint.profiler.arms;

import com.alibaba.apm.common.store.ArmsStoreServer;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.util.Modules;
import com.navercorp.pinpoint.bootstrap.AgentOption;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.arms.rasp.RaspMonitor;
import com.navercorp.pinpoint.profiler.arms.scenario.ScenarioMonitor;
import com.navercorp.pinpoint.profiler.arms.tprof.TprofMonitor;
import com.navercorp.pinpoint.profiler.context.module.ApplicationContextModule;
import com.navercorp.pinpoint.profiler.context.module.RaspDataSender;
import com.navercorp.pinpoint.profiler.context.module.SpanDataSender;
import com.navercorp.pinpoint.profiler.sender.DataSender;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.navercorp.pinpoint.rpc.FutureListener;
import com.navercorp.pinpoint.rpc.ResponseMessage;
import com.navercorp.pinpoint.thrift.dto.PTSpanStatBatch;
import com.navercorp.pinpoint.thrift.dto.PTSpanStatInfo;
import com.navercorp.pinpoint.thrift.dto.TProfData;
import com.navercorp.pinpoint.thrift.dto.TRaspData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProfilingDataTest {

    private final RecordingSender spanSender = new RecordingSender();
    private final RecordingSender raspSender = new RecordingSender();
    private final RecordingSender collector = new RecordingSender();
    private final Properties properties = new Properties();
    private String licenseKey;
    private String appId;

    @Before
    public void startMonitors() {
        licenseKey = ArmsApmConstants.licenseKey;
        appId = ArmsApmConstants.appId;
        ArmsApmConstants.licenseKey = "key@test";
        ArmsApmConstants.appId = "app@test";
        properties.setProperty("profiler.rasp.enable", "true");
        // The config wraps this Properties object, which the RASP test changes later. That test
        // relies on the change being seen without a reload.
        AgentOption agentOption = new AgentOption(new DefaultProfilerConfig(properties));
        AgentInformation agentInformation = new AgentInformation("agent", "app@test", "app", "1", "", "", "", "", "", "");
        // Modules.override keeps the real module and swaps out only the span, RASP and collector
        // senders.
        Injector injector = Guice.createInjector(Modules.override(new ApplicationContextModule(agentOption, agentInformation))
                .with(new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(DataSender.class).annotatedWith(SpanDataSender.class).toInstance(spanSender);
                        bind(DataSender.class).annotatedWith(RaspDataSender.class).toInstance(raspSender);
                        bind(EnhancedDataSender.class).toInstance(collector);
                    }
                }));
        injector.getInstance(TprofMonitor.class).start();
        injector.getInstance(RaspMonitor.class).start();
        injector.getInstance(ScenarioMonitor.class).start();
    }

    @After
    public void resetIdentity() {
        ArmsApmConstants.licenseKey = licenseKey;
        ArmsApmConstants.appId = appId;
    }

    @Test
    public void lineStoredUnderEachNameIsSentWithItsTypeLicenceKeyAndAppId() {
        String[] profNames = {"jstack-plus", "jstack-plus-status", "stat-thread-stat", "scenario-stat"};
        int[] profTypes = {7, 1001, 5, 32};
        for (int i = 0; i < profNames.length; i++) {
            // Each stored line is expected to go out at once as one TProfData, so the i-th
            // recorded item belongs to the i-th name. Its type must equal the number paired with
            // that name.
            assertTrue(ArmsStoreServer.getInstance().store(profNames[i], "line of " + profNames[i]));
            TProfData data = (TProfData) spanSender.sent.get(i);
            assertEquals(profTypes[i], data.getType());
            assertEquals("line of " + profNames[i], data.getData());
            assertEquals("key@test", data.getLicenseKey());
            assertEquals("app@test", data.getAgentId());
        }
        String[] raspNames = {"rasp-attack", "rasp-dependence", "rasp-stat"};
        int[] raspTypes = {21, 22, 23};
        for (int i = 0; i < raspNames.length; i++) {
            assertTrue(ArmsStoreServer.getInstance().store(raspNames[i], "line of " + raspNames[i]));
            TRaspData data = (TRaspData) raspSender.sent.get(i);
            assertEquals(raspTypes[i], data.getType());
            assertEquals("line of " + raspNames[i], data.getData());
            assertEquals("key@test", data.getLicenseKey());
            assertEquals("app@test", data.getAgentId());
        }
        // RASP lines go only to the RASP sender, so the span sender still holds just the four
        // profiling lines.
        assertEquals(4, spanSender.sent.size());
    }

    @Test
    public void raspLinesAreDroppedOnceRaspIsTurnedOff() {
        // This is set on the live Properties after the monitors have started. The store call still
        // succeeds, but nothing is sent.
        properties.setProperty("profiler.rasp.enable", "false");
        assertTrue(ArmsStoreServer.getInstance().store("rasp-attack", "attack"));
        assertEquals(0, raspSender.sent.size());
    }

    @Test
    public void scenarioLinesGoToTheCollectorInOneBatchPerTimestamp() {
        ArmsStoreServer store = ArmsStoreServer.getInstance();
        // This line does not parse as a stat line, and neither batch below contains it, since
        // their sizes are 100 and 1.
        store.store("default_scenario_store", "not a stat line");
        // Adds one line with a second timestamp and rpcName /b, and without metricState=success.
        store.store("default_scenario_store", "2024-01-02 03:04:06|x|rpcType=1,rpcName=/b|2,8");
        for (int i = 0; i < 99; i++) {
            store.store("default_scenario_store", "2024-01-02 03:04:05|x|rpcType=1,rpcName=/a,metricState=success|3,30");
        }
        // 99 /a lines plus the /b line make 100 buffered lines, but no single timestamp has
        // reached 100 yet.
        assertEquals("below 100 lines of one timestamp nothing is sent before the heartbeat", 0, collector.sent.size());

        // The 100th line of the first timestamp triggers sending, and everything buffered goes
        // out: one batch per timestamp, two in all.
        store.store("default_scenario_store", "2024-01-02 03:04:05|x|rpcType=1,rpcName=/a,metricState=success|3,30");

        assertEquals(2, collector.sent.size());
        for (Object sent : collector.sent) {
            PTSpanStatBatch batch = (PTSpanStatBatch) sent;
            assertEquals("key@test", batch.getLicenseKey());
            assertEquals("app@test", batch.getAgentId());
            PTSpanStatInfo first = batch.getSpanStatBatch().get(0);
            for (PTSpanStatInfo info : batch.getSpanStatBatch()) {
                assertEquals(first.getTimestamp(), info.getTimestamp());
            }
            if ("/a".equals(first.getRpc())) {
                // All 100 /a lines carry metricState=success, so their error count is 0.
                assertEquals(100, batch.getSpanStatBatchSize());
                assertEquals(0, first.getErrCount());
            } else {
                assertEquals(1, batch.getSpanStatBatchSize());
                // The /b line ends in 2,8 and gets errCount 2: without the success state, the
                // whole first number counts as errors.
                assertEquals("without metricState=success every call is an error", 2, first.getErrCount());
            }
        }
        store.store("default_scenario_store", "2024-01-02 03:04:05|x|rpcType=1,rpcName=/a|3,30");
        // The sent lines were not kept, so one new /a line is far from 100 and nothing more goes
        // out.
        assertEquals("sent lines are not kept", 2, collector.sent.size());
    }

    static class RecordingSender implements EnhancedDataSender<Object> {
        /**
         * Loops over a CopyOnWriteArrayList iterate a snapshot, so a send from another thread
         * during an assertion does not throw.
         */
        final List<Object> sent = new CopyOnWriteArrayList<Object>();

        @Override
        public boolean send(Object data) {
            // Every send and request variant ends here, records the DTO and reports success.
            sent.add(data);
            return true;
        }

        @Override
        public boolean request(Object data) {
            return send(data);
        }

        @Override
        public boolean request(Object data, int retryCount) {
            return send(data);
        }

        @Override
        public boolean request(Object data, FutureListener<ResponseMessage> listener) {
            return send(data);
        }

        @Override
        public void stop() {
        }
    }
}

/*
 * Checks that the health check turns recorded exceptions into alert events and sends them through
 * the agent's data sender. Each test builds a DefaultHealthCheck from the agent's Guice module,
 * with EnhancedDataSender replaced by RecordingSender, so every outgoing batch lands in requests.
 * Exceptions are fed in through the recorder, and then ReporterJob is run directly on the test
 * thread rather than waiting for a schedule. Alert results also collect in the HealthCheckManager
 * singleton, so that manager is cleared after each test.
 */
package com.navercorp.pinpoint.profiler.monitor.health;

import com.alibaba.fastjson.JSON;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.util.Modules;
import com.navercorp.pinpoint.bootstrap.AgentOption;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.context.module.ApplicationContextModule;
import com.navercorp.pinpoint.profiler.context.recorder.ExceptionRecorder;
import com.navercorp.pinpoint.profiler.context.recorder.ExceptionRecorderHandlerV3;
import com.navercorp.pinpoint.profiler.metadata.StringMetaDataService;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.navercorp.pinpoint.rpc.FutureListener;
import com.navercorp.pinpoint.rpc.ResponseMessage;
import com.navercorp.pinpoint.thrift.dto.TEvent;
import com.navercorp.pinpoint.thrift.dto.TEventBatch;
import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HealthCheckTest {

    /**
     * A thread-safe list, because the start test polls it from the test thread while the start
     * event may be sent from another thread.
     */
    private final List<Object> requests = new CopyOnWriteArrayList<Object>();

    /**
     * The metadata service hands back the value's hash code as a string and drops key/value pairs,
     * so recording works without a collector behind it.
     */
    private final ExceptionRecorder recorder = ExceptionRecorderHandlerV3.getInstance(new StringMetaDataService() {
        @Override
        public String cacheString(String value) {
            return String.valueOf(value.hashCode());
        }

        @Override
        public void cacheKeyValue(String key, String value) {
        }
    });

    /**
     * HealthCheckManager is a shared singleton, and disabledAlertsAreKeptUntilEnabled counts its
     * results, so an alert left over from an earlier test would make that count wrong.
     */
    @After
    public void clearAlerts() {
        HealthCheckManager.getInstance().clear();
    }

    /**
     * Builds the agent context with only profiler.AIAlert.enable set. The cast to
     * DefaultHealthCheck is needed so that tests can create its inner ReporterJob.
     */
    private DefaultHealthCheck healthCheck(String aiAlertEnable) {
        Properties properties = new Properties();
        properties.setProperty("profiler.AIAlert.enable", aiAlertEnable);
        AgentOption option = new AgentOption(new DefaultProfilerConfig(properties));
        AgentInformation information = new AgentInformation("a", "app", "name", "1", "", "", "", "", "", null);
        // Modules.override replaces only the EnhancedDataSender binding, so every other part of
        // the health check comes from the real module.
        Injector injector = Guice.createInjector(Modules.override(new ApplicationContextModule(option, information))
                .with(binder -> binder.bind(EnhancedDataSender.class).toInstance(new RecordingSender())));
        return (DefaultHealthCheck) injector.getInstance(HealthCheck.class);
    }

    @Test
    public void startEventThenAnOutOfMemoryErrorBecomesAnAlertEvent() throws Exception {
        DefaultHealthCheck healthCheck = healthCheck("true");
        healthCheck.start();
        // Waits up to 50 × 100 ms = 5 s for the first request, the start event. If it never
        // arrives, the loop gives up and the size assertion below fails.
        for (int i = 0; i < 50 && requests.isEmpty(); i++) {
            Thread.sleep(100);
        }
        recorder.recordException(new OutOfMemoryError("heap"));
        healthCheck.new ReporterJob().run();
        healthCheck.stop();

        // Exactly two batches are expected: the agent-start event, then one batch holding the
        // out-of-memory alert.
        assertEquals(2, requests.size());
        TEvent start = ((TEventBatch) requests.get(0)).getEvents().get(0);
        assertEquals("ACTIVE_TRACE_AGENT_START", start.getType());
        TEventBatch alerts = (TEventBatch) requests.get(1);
        assertEquals(ArmsApmConstants.appId, alerts.getAppId());
        TEvent alert = alerts.getEvents().get(0);
        assertEquals("ACTIVE_TRACE_OUT_OF_MEMORY", alert.getType());
        // The alert message is JSON. Its dims carry the server IP, and its info starts with the
        // exception class followed by " at ".
        Msg msg = JSON.parseObject(alert.getMsg(), Msg.class);
        assertEquals(ArmsApmConstants.serverIp, msg.getDims().get("ip"));
        assertTrue(msg.getInfo(), msg.getInfo().startsWith("java.lang.OutOfMemoryError at "));
    }

    @Test
    public void onlyTargetExceptionsRaiseAlertsAndEachIsSentOnce() {
        DefaultHealthCheck.ReporterJob job = healthCheck("true").new ReporterJob();
        recorder.recordException(new IllegalStateException("not an alert"));
        job.run();
        assertTrue(requests.isEmpty());

        recorder.recordException(new OutOfMemoryError("heap"));
        job.run();
        job.run();
        assertEquals(1, requests.size());
    }

    @Test
    public void disabledAlertsAreKeptUntilEnabled() {
        recorder.recordException(new OutOfMemoryError("heap"));
        healthCheck("false").new ReporterJob().run();
        assertTrue(requests.isEmpty());
        assertEquals(1, HealthCheckManager.getInstance().getResult().size());
    }

    /**
     * Every request and send variant only appends the data to requests and returns add's result,
     * which is true for a list. The listener passed in is never completed, and stop does nothing.
     */
    private class RecordingSender implements EnhancedDataSender<Object> {
        @Override
        public boolean request(Object data) {
            return requests.add(data);
        }

        @Override
        public boolean request(Object data, int retryCount) {
            return requests.add(data);
        }

        @Override
        public boolean request(Object data, FutureListener<ResponseMessage> listener) {
            return requests.add(data);
        }

        @Override
        public boolean send(Object data) {
            return requests.add(data);
        }

        @Override
        public void stop() {
        }
    }
}

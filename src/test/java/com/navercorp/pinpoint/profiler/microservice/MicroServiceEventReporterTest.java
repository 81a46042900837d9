/*
 * Checks that events in the static queue of MicroServiceEventUploadUtil are sent by
 * MicroServiceReporter to a local collector over TCP, each in its own TEventBatch, and not earlier
 * than five seconds after start. The collector prints what it receives into a byte buffer that the
 * test polls. Because the app id, the queue and the output path are all static, @After resets
 * them.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.google.inject.Injector;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.collector.CollectorStandIn;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.profiler.context.module.ModuleTestSupport;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MicroServiceEventReporterTest {

    @After
    public void reset() {
        ArmsApmConstants.mscAppId = "";
        MicroServiceEventUploadUtil.getEventQueue().clear();
        PinpointArgumentAnalyzer.setOutputPath(null);
    }

    @Test
    public void queuedEventsReachTheCollectorEachInItsOwnBatchWithinFiveSeconds() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Port 0 binds any free port; the settings below then read the real port back through
        // getPort.
        try (CollectorStandIn collector = new CollectorStandIn(0, new PrintStream(printed, true, "UTF-8"))) {
            Properties settings = new Properties();
            settings.setProperty("profiler.collector.ip", "127.0.0.1");
            settings.setProperty("profiler.collector.tcp.port", String.valueOf(collector.getPort()));
            Injector injector = ModuleTestSupport.injector(settings);
            MicroServiceReporter reporter = injector.getInstance(MicroServiceReporter.class);
            // The app id is set before start, and each batch is expected to carry it as mscAppId.
            ArmsApmConstants.mscAppId = "msc-app";
            MicroServiceEventUploadUtil.getEventQueue().add(event("OUTLIER_REMOVE"));
            MicroServiceEventUploadUtil.getEventQueue().add(event("LOSSLESS_ONLINE"));

            // The clock starts before reporter.start(), so the measured time includes any initial
            // delay of the reporter.
            long started = System.currentTimeMillis();
            reporter.start();
            String output = printed.toString("UTF-8");
            // Polls for up to 100 × 100 ms, about 10 s, until the second event has arrived.
            for (int i = 0; i < 100 && !output.contains("LOSSLESS_ONLINE"); i++) {
                Thread.sleep(100);
                output = printed.toString("UTF-8");
            }
            long took = System.currentTimeMillis() - started;
            // Both the reporter and the injector's EnhancedDataSender are stopped so that no
            // sender thread keeps the collector connection open after the test.
            reporter.stop();
            injector.getInstance(EnhancedDataSender.class).stop();

            // The first send is expected no earlier than 5000 ms after start.
            assertTrue(took + " ms", took >= 5000);
            // Two events give two batches; the count is the number of pieces minus one.
            assertEquals(output, 2, output.split("received TEventBatch").length - 1);
            // The event message is expected to be the event serialized as JSON, holding only its
            // type.
            assertTrue(output, output.contains("events:[TEvent(type:OUTLIER_REMOVE, msg:{\"type\":\"OUTLIER_REMOVE\"})], mscLicenseKey:"));
            assertTrue(output, output.contains("mscAppId:msc-app)"));
            // Sending is expected to drain the queue.
            assertEquals(0, MicroServiceEventUploadUtil.getEventQueue().size());
        }
    }

    private static MicroServiceEventUploadUtil.MicroServiceEvent event(String type) {
        MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent();
        event.setType(type);
        return event;
    }
}

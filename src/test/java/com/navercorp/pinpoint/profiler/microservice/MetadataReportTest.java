/*
 * Tests that microservice metadata passed to MetadataHandler, or to the static MetadataStore, ends
 * up as JSON records in a temporary folder through the sender configured under
 * "profiler.microservice.". @Before builds a new injector and handler for each test. @After clears
 * the max-size system property and the static output path, so one test's values do not reach the
 * next. The parameters are expected inside the record as a JSON string nested in the outer JSON,
 * which is why the assertions match escaped quotes (\").
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.google.inject.Injector;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataHandler;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataStore;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MicroServiceMetaData;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.profiler.context.module.ModuleTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MetadataReportTest {

    /**
     * This is a system property rather than an injector setting, so the test can change it between
     * two handle calls.
     */
    private static final String MAX_SIZE = "profiler.micro.service.metadata.list.max.size";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Injector injector;
    private MetadataHandler handler;

    @Before
    public void microserviceSenderToFiles() {
        Properties settings = new Properties();
        ModuleTestSupport.jsonFileSender(settings, "profiler.microservice.", folder.getRoot());
        injector = ModuleTestSupport.injector(settings);
        handler = injector.getInstance(MetadataHandler.class);
    }

    @After
    public void reset() {
        System.clearProperty(MAX_SIZE);
        PinpointArgumentAnalyzer.setOutputPath(null);
    }

    @Test
    public void reportsOfTheStartedHandlerAndTheShutdownRecordReachTheMicroserviceSender() throws Exception {
        MicroServiceProfileLifecycle lifecycle = injector.getInstance(MicroServiceProfileLifecycle.class);
        lifecycle.start();
        // The report goes through the static MetadataStore after the lifecycle has started, and
        // the test expects it to reach the same sender; the parameter with an empty value is there
        // to check that it is dropped.
        MetadataStore.handle(metadata("springCloud", "serviceName", "orders", "side", "provider", "empty", ""));
        String output = ModuleTestSupport.waitForOutput(folder.getRoot(), "\"type\":\"springCloud\"");
        // The escaped quotes show that the parameters are written as a string inside the record,
        // not as nested JSON objects.
        assertTrue(output, output.contains("\\\"serviceName\\\":\\\"orders\\\""));
        assertFalse(output, output.contains("empty"));

        // Stopping the lifecycle is expected to write a separate record of type "shutdown" that
        // carries the agent id "test-agent".
        lifecycle.stop();
        output = ModuleTestSupport.waitForOutput(folder.getRoot(), "\"type\":\"shutdown\"");
        assertTrue(output, output.contains("\\\"agentId\\\":\\\"test-agent\\\""));
    }

    @Test
    public void dubboTakesNewValuesOverStoredOnesAndSimplifiedReportsOnlyANewRemoteProjectOfAStoredService() throws Exception {
        // Two dubbo reports for the same interface and side: the second is expected to keep the
        // stored key s from the first, take the new weight 2 over weight 1, and add extra. As a
        // result "stored" appears twice in the output, once per record, and each weight appears
        // once.
        handler.handle(metadata("dubbo", "interface", "merge.Api", "side", "provider", "weight", "1", "stored", "s"));
        handler.handle(metadata("dubbo", "interface", "merge.Api", "side", "provider", "weight", "2", "extra", "x"));
        String output = ModuleTestSupport.waitForOutput(folder.getRoot(), "extra");
        assertTrue(output, output.contains("\\\"extra\\\":\\\"x\\\""));
        assertEquals(output, 2, count(output, "\\\"stored\\\":\\\"s\\\""));
        assertEquals(output, 1, count(output, "\\\"weight\\\":\\\"1\\\""));
        assertEquals(output, 1, count(output, "\\\"weight\\\":\\\"2\\\""));

        // For dubboSimplified the reports arrive with remote project p0, then none, then p1 twice.
        // The assertions below expect exactly one simple.Api record, carrying p1 and never p0.
        handler.handle(metadata("dubboSimplified", "interface", "simple.Api", "side", "consumer", "remote.project.name", "p0"));
        handler.handle(metadata("dubboSimplified", "interface", "simple.Api", "side", "consumer"));
        handler.handle(metadata("dubboSimplified", "interface", "simple.Api", "side", "consumer", "remote.project.name", "p1"));
        handler.handle(metadata("dubboSimplified", "interface", "simple.Api", "side", "consumer", "remote.project.name", "p1"));
        // A maximum list size of 0 is expected to reject the next report. The property is cleared
        // straight after, so the sentinel report is accepted again.
        System.setProperty(MAX_SIZE, "0");
        handler.handle(metadata("springCloud", "serviceName", "rejected", "side", "provider"));
        System.clearProperty(MAX_SIZE);
        // Waiting for this last report gives the earlier reports time to be written before the
        // absence checks run.
        handler.handle(metadata("springCloud", "serviceName", "sentinel", "side", "provider"));

        output = ModuleTestSupport.waitForOutput(folder.getRoot(), "sentinel");
        assertEquals(output, 1, count(output, "simple.Api"));
        assertTrue(output, output.contains("\\\"remote.project.name\\\":\\\"p1\\\""));
        assertFalse(output, output.contains("p0"));
        assertFalse(output, output.contains("rejected"));
    }

    /**
     * After each hit the search restarts one character further on, so overlapping matches count:
     * "aa" in "aaa" gives 2.
     */
    private static int count(String text, String part) {
        int count = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            count++;
        }
        return count;
    }

    /**
     * Reads the parameters as key, value pairs; an odd count makes parameters[i + 1] throw
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static MicroServiceMetaData metadata(String type, String... parameters) {
        MicroServiceMetaData metadata = new MicroServiceMetaData();
        metadata.setServiceType(type);
        for (int i = 0; i < parameters.length; i += 2) {
            metadata.getParameters().put(parameters[i], parameters[i + 1]);
        }
        return metadata;
    }
}

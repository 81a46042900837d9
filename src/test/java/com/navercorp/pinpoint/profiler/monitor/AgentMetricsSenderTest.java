/*
 * Tests the metrics path. Calls recorded on the compasses of a span given to ArmsMetricsFactory
 * are expected to be sent by AgentMetricsSender to the collector as a TSpanStatBatch. The first
 * two tests share firstBatchAtTheCollector, which starts the sender, registers the span, runs the
 * calls and polls the collector output for up to 20 s. The third test calls createSpanStatInfo
 * directly, with a local HTTP metadata server supplying the host tags.
 */
package com.navercorp.pinpoint.profiler.monitor;

import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricLevel;
import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.google.inject.Injector;
import com.navercorp.pinpoint.collector.CollectorStandIn;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.profiler.arms.ArmsMetricsFactory;
import com.navercorp.pinpoint.profiler.context.Span;
import com.navercorp.pinpoint.profiler.context.module.ModuleTestSupport;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.navercorp.pinpoint.thrift.dto.TSpanStatInfo;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AgentMetricsSenderTest {

    @Test(timeout = 30000)
    public void aSpanHandedToTheFactoryIsInTheBatchTheCollectorGets() throws Exception {
        ArmsApmConstants.isFcScenario = true; // windows of 5 s instead of 15 s
        try {
            Span span = span("/orders/42");
            // what the trace engine does when the span ends
            String output = firstBatchAtTheCollector(span, () -> span.getCompass().get(0).record(12, "success"));

            assertTrue(output, output.contains("received TSpanStatBatch"));
            assertTrue(output, output.contains("rpc:/orders/*") && output.contains("count:1") && output.contains("sumRt:12"));
        } finally {
            // The flag is static, so it is reset even when the test fails.
            ArmsApmConstants.isFcScenario = false;
        }
    }

    @Test(timeout = 30000)
    public void theScenarioBatchGivesTheCallsPerSecondOfItsFiveSecondWindow() throws Exception {
        Span span = span("/checkout");
        // Setting scenario values gives the span the scenario compass used below.
        span.setScenarioValues("buy");
        String output = firstBatchAtTheCollector(span, () -> {
            for (int i = 0; i < 5; i++) {
                span.getScenarioCompass().get(0).record(10, "success");
            }
        });

        // Five calls in a five-second window give 5 / 5 = 1.0 calls per second.
        assertTrue(output, output.contains("rpc:/checkout") && output.contains("count:5") && output.contains("qps:1.0,"));
    }

    private static Span span(String rpc) {
        Span span = new Span();
        span.setAgentId("test-agent");
        span.setServiceType((short) 1); // rpc type 0, an HTTP entry
        span.setRpc(rpc);
        return span;
    }

    /**
     * Starts the metrics sender against the collector stand-in, hands the span to the factory, records its calls
     * and returns what the collector printed once a TSpanStatBatch came (at most 20 s).
     */
    private static String firstBatchAtTheCollector(Span span, Runnable calls) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Port 0 lets the collector bind any free port, which the settings then read back.
        try (CollectorStandIn collector = new CollectorStandIn(0, new PrintStream(printed, true, "UTF-8"))) {
            Properties settings = new Properties();
            settings.setProperty("profiler.collector.ip", "127.0.0.1");
            settings.setProperty("profiler.collector.tcp.port", String.valueOf(collector.getPort()));
            Injector injector = ModuleTestSupport.injector(settings);
            AgentMetricsSender sender = injector.getInstance(AgentMetricsSender.class);
            sender.start();

            // The span is registered before the calls run, so the calls record into the compasses
            // created here.
            injector.getInstance(ArmsMetricsFactory.class).startRpcMetrics(span);
            calls.run();

            String output = printed.toString("UTF-8");
            // Polls for up to 200 × 100 ms, that is 20 s, inside the 30 s test timeout.
            for (int i = 0; i < 200 && !output.contains("received TSpanStatBatch"); i++) {
                Thread.sleep(100);
                output = printed.toString("UTF-8");
            }
            sender.stop();
            // The shared EnhancedDataSender is stopped too, so its connection does not outlive the
            // collector.
            injector.getInstance(EnhancedDataSender.class).stop();
            return output;
        }
    }

    @Test
    public void statOfAWindowCountsItsCallsCategoriesAndHostTags() throws Exception {
        // Counts the requests to the metadata server, to show later that the host metadata is
        // fetched only once.
        AtomicInteger metadataRequests = new AtomicInteger();
        HttpServer metadataServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        metadataServer.createContext("/latest/", exchange -> {
            metadataRequests.incrementAndGet();
            // The hostname path answers plain text, and every other path under /latest/ answers
            // the JSON with zone, instance type and private IP.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("hostname") ? "host-1"
                    : "{\"zone-id\":\"zone-a\",\"instance-type\":\"small\",\"private-ipv4\":\"10.0.0.5\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        metadataServer.start();
        try {
            Properties settings = new Properties();
            settings.setProperty("profiler.custom.tag.enable", "true");
            settings.setProperty("profiler.alibaba.cloud.meta.server.address", "127.0.0.1:" + metadataServer.getAddress().getPort());
            DefaultAgentMetricsSender sender = (DefaultAgentMetricsSender) ModuleTestSupport.injector(settings).getInstance(AgentMetricsSender.class);

            // Near the end of a 15 s window the test waits 1.5 s first: at 14500 ms into a window,
            // for example, it moves about 1000 ms into the next one, so the calls and the window
            // start below fall in the same window.
            if (System.currentTimeMillis() % 15000 > 14000) {
                Thread.sleep(1500); // record and read in the same window
            }
            MetricName name = MetricName.build("test.calls").tagged("rpcType", "25", "rpcName", "/stat", "t", "1", "scenario", "s1")
                    .level(MetricLevel.NORMAL);
            FastCompass compass = MetricManager.getIMetricManager().getFastCompass("test", name);
            // Only the success and error records count as calls: 2 calls, 1 error and a sum of 10
            // + 30 = 40, which gives an average of 20. Slow, the status code and R are kept as
            // separate categories.
            compass.record(10, "success");
            compass.record(30, "error");
            compass.record(30, "slow");
            compass.record(10, "http.status.code.200");
            compass.record(10, "R");
            // Rounds the time down to the start of its 15000 ms window.
            long window = System.currentTimeMillis() / 15000 * 15000;

            TSpanStatInfo stat = sender.createSpanStatInfo(window, name, compass);
            // A second conversion must not fetch the host metadata again.
            sender.createSpanStatInfo(window, name, compass);

            assertEquals(2, stat.getCount());
            assertEquals(1, stat.getErrCount());
            assertEquals(1, stat.getSlowCount());
            assertEquals(40, stat.getSumRt());
            assertEquals(20.0, stat.getAvgRt(), 0);
            // 2 calls over 15 s are 0.1333 per second, which the test expects rounded to 0.13.
            assertEquals(0.13, stat.getQps(), 0);
            assertEquals("/stat", stat.getRpc());
            assertEquals("", stat.getDestId());
            // The status-code category is listed as a metric with a count of 1.
            assertEquals("http.status.code.200", stat.getMetrics().get(0).getKey());
            assertEquals(1, stat.getMetrics().get(0).getValue().getLongValue());
            String tags = stat.getTags().toString();
            // The scenario s1 is expected under the tag key "cs", and the host name and zone come
            // from the metadata server.
            assertTrue(tags, tags.contains("tagKey:r, tagValue:1") && tags.contains("tagKey:cs, tagValue:s1")
                    && tags.contains("tagKey:t, tagValue:1") && tags.contains("tagKey:host.hostname, tagValue:host-1")
                    && tags.contains("tagKey:cloud.zone, tagValue:zone-a"));
            // The two requests are the hostname and the JSON document, made once for both
            // conversions.
            assertEquals("the host's metadata is fetched once", 2, metadataRequests.get());
            // The window before this one recorded no calls, so no stat is built for it.
            assertNull("a window without calls", sender.createSpanStatInfo(window - 15000, name, compass));
        } finally {
            metadataServer.stop(0);
        }
    }
}

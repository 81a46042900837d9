/*
 * Checks that DefaultAgentInfoReporter sends agent info to the URL in
 * "profiler.agentinfo.report.url" on every heartbeat. A local JDK HttpServer records each
 * request's method and body into a thread-safe list. The test runs AgentInfoJob three times on its
 * own thread, then expects three POSTs, the last of which holds this process's pid. The 10 s
 * timeout makes a run that blocks fail the test instead of hanging it.
 */
package com.navercorp.pinpoint.profiler.monitor;

import com.navercorp.pinpoint.profiler.context.module.ModuleTestSupport;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AgentInfoReporterTest {

    @Test(timeout = 10000)
    public void everyHeartbeatReachesTheEndpointOfTheSettings() throws Exception {
        // The handler runs on server threads while the test thread reads, hence
        // CopyOnWriteArrayList.
        final List<String> bodies = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/agent", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body is read to its end so the whole posted text is recorded.
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            bodies.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
            byte[] answer = "ok".getBytes("UTF-8");
            // The response has a fixed length of 2 bytes, and close ends the exchange.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            Properties properties = new Properties();
            properties.setProperty("profiler.agentinfo.report.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/agent");
            DefaultAgentInfoReporter reporter = (DefaultAgentInfoReporter) ModuleTestSupport.injector(properties)
                    .getInstance(AgentInfoReporter.class);

            // more posts than the client keeps connections: each answer must be given back
            Runnable job = reporter.new AgentInfoJob();
            for (int i = 0; i < 3; i++) {
                // The job runs on the test thread, so each post has finished before the next
                // starts.
                job.run();
            }
            reporter.stop();

            assertEquals(3, bodies.size());
            // The runtime name has the form "pid@host", so "12345@box" gives "12345".
            String pid = java.lang.management.ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            assertTrue(bodies.get(2), bodies.get(2).startsWith("POST ") && bodies.get(2).contains("pid=" + pid));
        } finally {
            // Stopping with a delay of 0 closes the server at once, whether the test passed or
            // failed.
            server.stop(0);
        }
    }
}

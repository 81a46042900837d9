/*
 * Tests the microservice HTTP health endpoint and the port file it leaves for other processes. The
 * first test enables the server through system properties on a port that was just free, and finds
 * the port written to ~/.oneagent/temp/agent_port/<pid>. It then checks the replies of /health for
 * each readiness value, and checks that stopping the check deletes the file. The second test holds
 * the requested port and the five above it so that the server moves up, and only then adds a
 * handler.
 */
package com.navercorp.pinpoint.profiler.monitor.microservices.health;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.online.StartupContext;
import com.navercorp.pinpoint.common.util.NetUtils;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MicroservicesHealthCheckTest {

    @Test
    public void healthEndpointAnswersFromThePortFile() throws Exception {
        int freePort;
        // Binding to port 0 yields a port that is free at that moment. The socket is closed
        // straight away so the server can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // The settings are given as system properties before the health check is created.
        // Readiness true is what makes /health answer 200 ok.
        System.setProperty("profiler.micro.service.open.http.server.enable", "true");
        System.setProperty("profiler.micro.service.open.http.server.port", String.valueOf(freePort));
        StartupContext.setReadiness(true);

        DefaultMicroservicesHealthCheck healthCheck = new DefaultMicroservicesHealthCheck();
        healthCheck.start();

        // The runtime name has the form pid@host, so splitting at @ and taking the first part
        // gives the pid, for example "12345@host" gives "12345".
        File portFile = new File(System.getProperty("user.home") + "/.oneagent/temp/agent_port/"
                + ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        String port = null;
        // Polls up to 50 × 100 ms = 5 s for the file to appear, and reads it as the UTF-8 port
        // number.
        for (int i = 0; i < 50 && port == null; i++) {
            Thread.sleep(100);
            if (portFile.isFile()) {
                port = new String(Files.readAllBytes(portFile.toPath()), "UTF-8");
            }
        }
        assertEquals(String.valueOf(freePort), port);

        String base = "http://" + NetUtils.getLocalV4Ip() + ":" + port + "/";
        assertEquals("200 ok", get(base + "health"));
        // An unknown path, even with a query string, answers 500, as /health does once readiness
        // is false.
        assertEquals("500 did not do anything", get(base + "health/unknown?x=1"));
        StartupContext.setReadiness(false);
        assertEquals("500 did not do anything", get(base + "health"));

        healthCheck.stop();
        assertFalse(portFile.exists());
    }

    /**
     * The timeout bounds the two loops below, which have no limit of their own.
     */
    @Test(timeout = 30000)
    public void aHandlerAddedAfterEveryBindFailedIsKept() throws Exception {
        List<ServerSocket> taken = new ArrayList<ServerSocket>();
        try {
            // the port asked for and the five the server moves up to are all taken
            while (taken.size() < 6) {
                try {
                    taken.add(new ServerSocket(taken.isEmpty() ? 0 : taken.get(0).getLocalPort() + taken.size(),
                            5, InetAddress.getByName("127.0.0.1")));
                } catch (IOException e) {
                    for (ServerSocket socket : taken) {
                        socket.close();
                    }
                    taken.clear();
                }
            }
            // The server is asked for the base port, and the loop waits until it reports port+6,
            // the first port past the six that the test holds.
            int port = taken.get(0).getLocalPort();
            SimpleMicroServiceHttpServer server = SimpleMicroServiceHttpServer.getInstance("127.0.0.1", port);
            server.start();
            while (server.getPort() != port + 6) {
                Thread.sleep(50);
            }

            // The case under test is adding a handler only after the server has settled on its
            // moved port. Any exception from addHandler fails the test.
            server.addHandler(new MicroServiceHandler(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_HEALTH));
        } finally {
            // Releases the held ports even when the test fails, so the ports are not left bound.
            for (ServerSocket socket : taken) {
                socket.close();
            }
        }
    }

    /**
     * Returns "code body". For codes of 400 and above the body is read from the error stream,
     * since getInputStream throws for those. The \A delimiter reads the whole stream as one token,
     * and an empty body gives "code ".
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return code + " " + (scanner.hasNext() ? scanner.next() : "");
        }
    }
}

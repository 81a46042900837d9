package com.navercorp.pinpoint.profiler.monitor.microservices.health;

import com.navercorp.pinpoint.bootstrap.microservice.online.StartupContext;
import com.navercorp.pinpoint.common.util.NetUtils;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MicroservicesHealthCheckTest {

    @Test
    public void healthEndpointAnswersFromThePortFile() throws Exception {
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        System.setProperty("profiler.micro.service.open.http.server.enable", "true");
        System.setProperty("profiler.micro.service.open.http.server.port", String.valueOf(freePort));
        StartupContext.setReadiness(true);

        DefaultMicroservicesHealthCheck healthCheck = new DefaultMicroservicesHealthCheck();
        healthCheck.start();

        File portFile = new File(System.getProperty("user.home") + "/.oneagent/temp/agent_port/"
                + ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        String port = null;
        for (int i = 0; i < 50 && port == null; i++) {
            Thread.sleep(100);
            if (portFile.isFile()) {
                port = new String(Files.readAllBytes(portFile.toPath()), "UTF-8");
            }
        }
        assertEquals(String.valueOf(freePort), port);

        String base = "http://" + NetUtils.getLocalV4Ip() + ":" + port + "/";
        assertEquals("200 ok", get(base + "health"));
        assertEquals("500 did not do anything", get(base + "health/unknown?x=1"));
        StartupContext.setReadiness(false);
        assertEquals("500 did not do anything", get(base + "health"));

        healthCheck.stop();
        assertFalse(portFile.exists());
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return code + " " + (scanner.hasNext() ? scanner.next() : "");
        }
    }
}

/*
 * Builds the registration JSON once from KEY=IP:PORT arguments in toJson. It serves that same text
 * to every GET on any path under /v1/registration, whatever its query, and answers other methods
 * with 405. Unlike a real pilot, whose answer follows services as they register and leave, the
 * list here never changes while it runs.
 */
package com.navercorp.pinpoint.pilot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the service-mesh pilot the agent's REST xDS client asks for endpoints. It listens on 127.0.0.1 and
 * answers GET /v1/registration with the services it was given, as the pilot's registration list:
 * [{"service-key":"KEY","hosts":[{"ip_address":"IP","port":PORT}, ...]}, ...].
 *
 * Start (JDK only): java stubs/servers/com/navercorp/pinpoint/pilot/PilotStandIn.java PORT [KEY=IP:PORT[,IP:PORT...]]...
 * e.g. ... 15010 reviews.default.svc.cluster.local=127.0.0.1:9080,127.0.0.1:9081
 */
public class PilotStandIn implements Closeable {

    private final HttpServer server;
    private final String registration;

    public PilotStandIn(int port, List<String> services) throws IOException {
        this.registration = toJson(services);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/registration", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = registration.getBytes(StandardCharsets.UTF_8);
                int status = "GET".equals(exchange.getRequestMethod()) ? 200 : 405;
                System.out.println("[pilot] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
                if (status == 200) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                }
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Each service is KEY=IP:PORT[,IP:PORT...].
     */
    static String toJson(List<String> services) {
        StringBuilder sb = new StringBuilder("[");
        for (String service : services) {
            int eq = service.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("not KEY=IP:PORT[,IP:PORT...]: " + service);
            }
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append("{\"service-key\":\"").append(service.substring(0, eq)).append("\",\"hosts\":[");
            String[] hosts = service.substring(eq + 1).split(",");
            for (int i = 0; i < hosts.length; i++) {
                int colon = hosts[i].lastIndexOf(':');
                sb.append(i > 0 ? "," : "").append("{\"ip_address\":\"").append(hosts[i].substring(0, colon))
                        .append("\",\"port\":").append(Integer.parseInt(hosts[i].substring(colon + 1))).append('}');
            }
            sb.append("]}");
        }
        return sb.append(']').toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        PilotStandIn pilot = new PilotStandIn(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("[pilot] listening on 127.0.0.1:" + pilot.getPort() + ", registration " + pilot.registration);
        Thread.currentThread().join();
    }
}

package com.grafana.loki.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.grafana.loki.logproto.Logproto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.xerial.snappy.Snappy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * Stand-in for the Loki log server. It accepts both push forms the agent sends: snappy-compressed protobuf on
 * POST /loki/api/v1/push and JSON on POST /api/prom/push; it decodes each push and prints its streams' labels
 * and lines. A GET (the agent's reachability probe) gets 405, a body it can't decode 400.
 * Start: java -cp target/test-classes:target/classes:... com.grafana.loki.server.LokiPushServer PORT
 */
public class LokiPushServer {

    private final HttpServer server;
    private final PrintStream out;

    public LokiPushServer(int port, PrintStream out) throws IOException {
        this.out = out;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/loki/api/v1/push", new PushHandler(true));
        server.createContext("/api/prom/push", new PushHandler(false));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private class PushHandler implements HttpHandler {
        private final boolean protobuf;

        PushHandler(boolean protobuf) {
            this.protobuf = protobuf;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405);
                return;
            }
            String tenant = exchange.getRequestHeaders().getFirst("X-Scope-OrgID");
            StringBuilder text = new StringBuilder();
            try {
                byte[] body = readAll(exchange.getRequestBody());
                if (protobuf) {
                    Logproto.PushRequest request = Logproto.PushRequest.parseFrom(Snappy.uncompress(body));
                    text.append("push (protobuf) from tenant ").append(tenant).append('\n');
                    for (Logproto.Stream stream : request.getStreamsList()) {
                        text.append("  stream ").append(stream.getLabels()).append(", ")
                                .append(stream.getEntriesCount()).append(" line(s)\n");
                        for (Logproto.Entry entry : stream.getEntriesList()) {
                            Instant time = Instant.ofEpochSecond(entry.getTimestamp().getSeconds(), entry.getTimestamp().getNanos());
                            text.append("    ").append(time).append(' ').append(entry.getLine()).append('\n');
                        }
                    }
                } else {
                    JSONArray streams = JSON.parseObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("streams");
                    text.append("push (json) from tenant ").append(tenant).append('\n');
                    for (int i = 0; i < streams.size(); i++) {
                        JSONObject stream = streams.getJSONObject(i);
                        JSONArray entries = stream.getJSONArray("entries");
                        text.append("  stream ").append(stream.getString("labels")).append(", ")
                                .append(entries.size()).append(" line(s)\n");
                        for (int j = 0; j < entries.size(); j++) {
                            JSONObject entry = entries.getJSONObject(j);
                            text.append("    ").append(entry.getString("ts")).append(' ').append(entry.getString("line")).append('\n');
                        }
                    }
                }
            } catch (Exception e) {
                out.println("rejected push to " + exchange.getRequestURI() + ": " + e);
                respond(exchange, 400);
                return;
            }
            out.print(text);
            out.flush();
            respond(exchange, 204);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        OutputStream body = exchange.getResponseBody();
        body.close();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new LokiPushServer(port, System.out).start();
        System.out.println("log server stand-in listening on 127.0.0.1:" + port);
    }
}

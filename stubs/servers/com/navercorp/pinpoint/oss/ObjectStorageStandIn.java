package com.navercorp.pinpoint.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the object storage (OSS) the heap dumps and profiler files are uploaded to. It listens on
 * 127.0.0.1 and keeps objects in memory: PUT /path stores the body, GET /path returns it (404 when
 * none), GET / answers the agent's reachability probe.
 *
 * Start: java stubs/servers/com/navercorp/pinpoint/oss/ObjectStorageStandIn.java PORT
 */
public class ObjectStorageStandIn {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

    public ObjectStorageStandIn(int port, final PrintStream out) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = read(exchange.getRequestBody());
                if ("PUT".equals(exchange.getRequestMethod())) {
                    objects.put(path, body);
                    out.println("stored " + path + ": " + body.length + " bytes");
                    respond(exchange, 200, new byte[0]);
                } else if ("/".equals(path)) {
                    respond(exchange, 200, "object storage stand-in".getBytes("UTF-8"));
                } else if (objects.containsKey(path)) {
                    respond(exchange, 200, objects.get(path));
                } else {
                    respond(exchange, 404, "no such object".getBytes("UTF-8"));
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public byte[] get(String path) {
        return objects.get(path);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        ObjectStorageStandIn standIn = new ObjectStorageStandIn(port, System.out);
        System.out.println("object storage stand-in listening on 127.0.0.1:" + standIn.getPort());
    }
}

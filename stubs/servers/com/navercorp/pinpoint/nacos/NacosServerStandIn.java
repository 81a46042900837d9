package com.navercorp.pinpoint.nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the Nacos server (config part, HTTP API of the 1.4.x client), the outside config server
 * the agent's config listeners talk to. It listens on 127.0.0.1 and keeps published configs in memory:
 * <ul>
 * <li>GET /nacos/serverlist: the address server; names this server as the one config server.</li>
 * <li>GET /nacos/v1/cs/configs?dataId=&amp;group=&amp;tenant=: the config's content, 404 when none.</li>
 * <li>POST /nacos/v1/cs/configs (form dataId, group, tenant, content): publishes a config.</li>
 * <li>DELETE /nacos/v1/cs/configs?dataId=&amp;group=&amp;tenant=: removes a config.</li>
 * <li>POST /nacos/v1/cs/configs/listener (form Listening-Configs): the client's long poll; answers the
 * keys whose content no longer has the client's MD5, at once when there are some or when the client
 * asks not to hang up, else as soon as a publish changes one or when Long-Pulling-Timeout ends.</li>
 * </ul>
 * More APIs are added with {@link #createContext(String, HttpHandler)}.
 *
 * Start: java stubs/servers/com/navercorp/pinpoint/nacos/NacosServerStandIn.java PORT
 */
public class NacosServerStandIn implements Closeable {

    static final char WORD = '\u0002';
    static final char LINE = '\u0001';

    private final HttpServer server;
    private final ExecutorService executor;
    private final PrintStream out;
    private final Map<String, String> configs = new ConcurrentHashMap<String, String>();
    private final Object changed = new Object();
    private volatile boolean closed;

    public NacosServerStandIn(int port, PrintStream out) throws IOException {
        this.out = out;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "nacos-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        createContext("/nacos/serverlist", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 200, "127.0.0.1:" + getPort() + "\n");
            }
        });
        createContext("/nacos/v1/cs/configs", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                configs(exchange);
            }
        });
        createContext("/nacos/v1/cs/configs/listener", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                listen(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Serves one more path (the longest matching path wins); the handler's errors answer 500.
     */
    public void createContext(String path, final HttpHandler handler) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handler.handle(exchange);
                } catch (Exception e) {
                    respond(exchange, 500, String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void publish(String dataId, String group, String tenant, String content) {
        configs.put(key(dataId, group, tenant), content);
        out.println("published dataId=" + dataId + " group=" + group + " tenant=" + (tenant == null ? "" : tenant) + ": " + content);
        wakeListeners();
    }

    public void remove(String dataId, String group, String tenant) {
        configs.remove(key(dataId, group, tenant));
        out.println("removed dataId=" + dataId + " group=" + group + " tenant=" + (tenant == null ? "" : tenant));
        wakeListeners();
    }

    public String get(String dataId, String group, String tenant) {
        return configs.get(key(dataId, group, tenant));
    }

    private void configs(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String dataId = params.get("dataId");
        String group = params.containsKey("group") ? params.get("group") : "DEFAULT_GROUP";
        String tenant = params.get("tenant");
        if (dataId == null || dataId.isEmpty()) {
            respond(exchange, 400, "dataId is missing");
            return;
        }
        String method = exchange.getRequestMethod();
        if ("GET".equals(method)) {
            String content = get(dataId, group, tenant);
            out.println("get dataId=" + dataId + " group=" + group + " tenant=" + (tenant == null ? "" : tenant) + (content == null ? ": none" : ""));
            if (content == null) {
                respond(exchange, 404, "config data not exist");
            } else {
                respond(exchange, 200, content);
            }
        } else if ("POST".equals(method)) {
            if (params.get("content") == null) {
                respond(exchange, 400, "content is missing");
                return;
            }
            publish(dataId, group, tenant, params.get("content"));
            respond(exchange, 200, "true");
        } else if ("DELETE".equals(method)) {
            remove(dataId, group, tenant);
            respond(exchange, 200, "true");
        } else {
            respond(exchange, 405, method + " not allowed");
        }
    }

    private void listen(HttpExchange exchange) throws IOException {
        String probe = params(exchange).get("Listening-Configs");
        if (probe == null) {
            respond(exchange, 400, "Listening-Configs is missing");
            return;
        }
        long timeout = parseLong(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout"), 30000L);
        boolean noHangUp = "true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
        long deadline = System.currentTimeMillis() + timeout;
        String changedKeys;
        synchronized (changed) {
            changedKeys = changedKeys(probe);
            long wait;
            try {
                while (changedKeys.isEmpty() && !noHangUp && !closed && (wait = deadline - System.currentTimeMillis()) > 0) {
                    changed.wait(wait);
                    changedKeys = changedKeys(probe);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        respond(exchange, 200, URLEncoder.encode(changedKeys, "UTF-8"));
    }

    /**
     * Lines "dataId WORD group WORD md5 [WORD tenant] LINE" of the probe whose md5 differs from the
     * content's here (an absent config has the md5 ""), as "dataId WORD group [WORD tenant] LINE".
     */
    private String changedKeys(String probe) {
        StringBuilder result = new StringBuilder();
        for (String line : probe.split(String.valueOf(LINE))) {
            String[] words = line.split(String.valueOf(WORD), -1);
            if (words.length < 3) {
                continue;
            }
            String tenant = words.length > 3 ? words[3] : null;
            if (!md5(get(words[0], words[1], tenant)).equals(words[2])) {
                result.append(words[0]).append(WORD).append(words[1]);
                if (tenant != null) {
                    result.append(WORD).append(tenant);
                }
                result.append(LINE);
            }
        }
        return result.toString();
    }

    private void wakeListeners() {
        synchronized (changed) {
            changed.notifyAll();
        }
    }

    private static String key(String dataId, String group, String tenant) {
        return dataId + WORD + group + WORD + (tenant == null ? "" : tenant);
    }

    static String md5(String content) {
        if (content == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long parseLong(String value, long defaultValue) {
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The query's parameters, then those of a form body.
     */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        parse(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parse(String query, Map<String, String> params) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    public static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    @Override
    public void close() {
        closed = true;
        wakeListeners();
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        NacosServerStandIn standIn = new NacosServerStandIn(port, System.out);
        System.out.println("config server stand-in listening on 127.0.0.1:" + standIn.getPort());
    }
}

/*
 * Wraps the JDK built-in HTTP server with one instance per port, kept in a static map, and binds
 * it on a background daemon thread that moves on to the next port when a bind fails. Handlers
 * added before the server object exists are queued and bound when it is created; later ones are
 * bound straight on the server, both under the instance lock. Starting also clears stale port
 * files and begins renewing this process's file, and a successful bind writes the port that
 * actually bound.
 */
package com.navercorp.pinpoint.profiler.monitor.microservices.health;

import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.spi.HttpServerProvider;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpleMicroServiceHttpServer {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    /**
     * port and hostname
     */
    private volatile int port;
    private volatile String hostname;
    /**
     * retryTimes
     */
    private volatile int retryTimes = 0;
    /**
     * Attempts run while retryTimes is at most 5, so up to six ports are tried, for example 8000
     * through 8005.
     */
    private int maxRetryTimes = 5;
    /**
     * started
     */
    private boolean started = false;
    // HttpServer
    private HttpServer httpServer = null;
    /**
     * Keyed by the requested port; the instance's own port may rise during retries while its key
     * stays the same.
     */
    private static final Map<Integer, SimpleMicroServiceHttpServer> INSTANCES = new HashMap<>();
    /**
     * Backlog of pending connections passed to createHttpServer.
     */
    private static final int BACK_LOG = 5;
    private List<MicroServiceHandler> handlerList = new ArrayList<>();


    static {
        // Set before any server in this class is created; these JDK server properties limit, in
        // seconds, the time to read a request and to write a response.
        System.setProperty("sun.net.httpserver.maxReqTime", "30");
        System.setProperty("sun.net.httpserver.maxRspTime", "30");
    }

    /**
     * constructor
     */
    private SimpleMicroServiceHttpServer(String hostname, int port) {
        this.port = port;
        this.hostname = hostname;
    }

    public synchronized void start() {
        try {
            // Repeated calls return early; started is set once the bind thread is launched, so it
            // is true even while binding is still under way.
            if (started) {
                return;
            }
            final HttpServerProvider provider = HttpServerProvider.provider();
            // Returns at once with binding left to the new thread, so the port logged below can
            // still be the first one tried.
            startHttpServerAsync(provider);
            PortSupport.deletePhantomFiles();
            PortSupport.startPortFileRenewal();
            started = true;
            LOGGER.info("micro service http server start port:{}", port);
        } catch (Exception e) {
            LOGGER.warn("micro service http server meet Exception " + e.getMessage());
        }
    }


    private void startHttpServerAsync(final HttpServerProvider provider) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (retryTimes <= maxRetryTimes) {
                    try {
                        // create HttpServer; under the lock of addHandler, so each handler is
                        // registered once, here or there
                        synchronized (SimpleMicroServiceHttpServer.this) {
                            // If the bind fails, createHttpServer throws before the assignment, so
                            // httpServer keeps its last value and, on a first attempt, handlers
                            // keep queueing.
                            httpServer = provider.createHttpServer(new InetSocketAddress(hostname, port), BACK_LOG);
                            for (MicroServiceHandler handler : handlerList) {
                                HttpContext context = httpServer.createContext("/" + handler.getCommand(), handler);
                                context.getFilters().add(new ParameterFilter());
                            }
                        }

                        // One worker thread with an unbounded queue, so requests are handled one
                        // at a time in arrival order.
                        httpServer.setExecutor(new ThreadPoolExecutor(
                                1, 1, 0L, TimeUnit.MILLISECONDS,
                                new LinkedBlockingQueue<Runnable>(),
                                new PinpointThreadFactory("micro-service-http-server", true)));

                        httpServer.start();
                        // Written only after start succeeds, carrying the port that actually
                        // bound.
                        PortSupport.writePortFile(port + "");
                        break;
                    } catch (BindException e) {
                        LOGGER.warn("micro service http server meet Exception " + e.getMessage() + " start retry retryTimes:" + retryTimes + " MaxRetryTimes: " + maxRetryTimes);
                        retryTimes++;
                        // The next attempt uses the next port, e.g. 8000 busy moves to 8001; port
                        // is volatile, so getPort sees the change.
                        port++;
                    } catch (IOException e) {
                        LOGGER.warn("micro service http server meet Exception " + e.getMessage() + " start retry retryTimes:" + retryTimes + " MaxRetryTimes: " + maxRetryTimes);
                        retryTimes++;
                        port++;
                    }
                }
                // Reached only when every attempt failed, since a successful bind leaves the loop
                // by break.
                if (retryTimes > maxRetryTimes) {
                    LOGGER.warn("micro service http server start error retryTime over MaxRetryTimes: " + maxRetryTimes);
                }
            }
        });
        // A daemon thread, so binding never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Until the server is created (before start, while binding, or when every bind failed), the
     * handler is kept and registered when the server is created. After that, it is registered on
     * the running server.
     */
    public synchronized void addHandler(MicroServiceHandler handler) {
        if (httpServer == null) {
            handlerList.add(handler);
        } else {
            // Each context gets a ParameterFilter, as at bind time, so handlers still find the
            // parameters attribute.
            HttpContext context = httpServer.createContext("/" + handler.getCommand(), handler);
            context.getFilters().add(new ParameterFilter());
        }
    }

    /**
     * A port that already has an instance returns it and ignores the hostname given here.
     */
    public static synchronized SimpleMicroServiceHttpServer getInstance(String hostname, int port) {
        SimpleMicroServiceHttpServer httpServer = INSTANCES.get(port);
        if (null != httpServer) {
            return httpServer;
        } else {
            httpServer = new SimpleMicroServiceHttpServer(hostname, port);
            INSTANCES.put(port, httpServer);
            return httpServer;
        }
    }

    public static synchronized SimpleMicroServiceHttpServer getInstance(int port) {
        // Uses the loopback address, which applies only when the port has no instance yet.
        return getInstance("127.0.0.1", port);
    }


    public int getPort() {
        return port;
    }

    public boolean isStarted() {
        return started;
    }
}

/*
 * Starts one scheduled thread that tells the stat server to flush every registered stat handler
 * every five seconds, so the stat lines they gathered reach their store handlers in batches.
 */
package com.alibaba.apm.stat;

import com.alibaba.apm.common.stat.ArmsStatServer;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stat module: flushes the stat server at a fixed interval.
 */
public final class StatLogController {

    private static final long FLUSH_INTERVAL_S = 5L;

    /**
     * Null until the first start; start is synchronized so that two concurrent calls create only
     * one executor.
     */
    private static ScheduledExecutorService executor;

    private StatLogController() {
    }

    /**
     * Starting again once started does nothing.
     */
    public static synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(new PinpointThreadFactory("arms-stat-flush", true));
        // The first flush runs five seconds after start. The server's flush catches each handler's
        // failure, so one failing handler does not stop later runs.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                ArmsStatServer.getInstance().flush();
            }
        }, FLUSH_INTERVAL_S, FLUSH_INTERVAL_S, TimeUnit.SECONDS);
    }
}

package com.navercorp.pinpoint.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pools of the agent's services.
 */
public final class ExecutorFactory {

    private ExecutorFactory() {
    }

    /**
     * A pool of nThreads threads with a queue of queueSize tasks; a task beyond that is rejected
     * (RejectedExecutionException).
     */
    public static ExecutorService newFixedThreadPool(int nThreads, int queueSize, String threadName, boolean daemon) {
        return new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(queueSize), new PinpointThreadFactory(threadName, daemon));
    }
}

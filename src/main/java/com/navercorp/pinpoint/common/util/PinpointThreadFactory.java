/*
 * Creates the threads of a pool: each new thread gets a shared prefix plus a running number, and
 * the daemon flag given at construction.
 */
package com.navercorp.pinpoint.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PinpointThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String threadPrefix;
    private final boolean daemon;

    public PinpointThreadFactory(String threadName, boolean daemon) {
        // The counter object's identity hash makes two factories with the same name use different
        // prefixes, e.g. sender(12345)-1, sender(12345)-2.
        this.threadPrefix = threadName + "(" + threadNumber.hashCode() + ")-";
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable job) {
        Thread thread = new Thread(job, threadPrefix + threadNumber.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}

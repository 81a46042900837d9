/*
 * Single-consumer batching queue. Producers call offer from any thread. The worker thread started
 * in the constructor takes up to 128 messages at a time and passes them to the listener: one
 * message goes through execute(T), more than one through execute(Collection). stop ends the worker
 * and empties the queue, and offer then refuses everything.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded queue drained by one daemon thread, which hands what it takes to the listener. offer never blocks:
 * a full queue drops the message.
 */
public class AsyncQueueingExecutor<T> implements AsyncSink<T>, Runnable {

    private static final PLogger logger = PLoggerFactory.getLogger(AsyncQueueingExecutor.class);

    /**
     * One polled message plus up to 127 drained. For example, 300 waiting messages go out as
     * batches of 128, 128 and 44.
     */
    private static final int MAX_DRAIN_SIZE = 128;

    private final LinkedBlockingQueue<T> queue;
    private final String executorName;
    private final Thread thread;
    /**
     * volatile so that stop, called on another thread, is seen by offer and by the worker loop.
     */
    private volatile boolean running = true;
    private volatile AsyncQueueingExecutorListener<T> listener;

    public AsyncQueueingExecutor(int queueSize, String executorName) {
        // LinkedBlockingQueue rejects a queueSize below 1 with IllegalArgumentException.
        this.queue = new LinkedBlockingQueue<T>(queueSize);
        this.executorName = executorName;
        this.thread = new Thread(this, "Pinpoint-" + executorName);
        this.thread.setDaemon(true);
        // The thread starts inside the constructor, so it can take messages before a listener is
        // set. Those messages are dropped with a warning.
        this.thread.start();
    }

    public void setListener(AsyncQueueingExecutorListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public boolean offer(T dto) {
        // A null would make LinkedBlockingQueue throw, so it is refused with false instead.
        if (dto == null || !running) {
            return false;
        }
        boolean offered = queue.offer(dto);
        if (!offered) {
            logger.warn("{} queue is full, dropping {}", executorName, dto);
        }
        return offered;
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public void run() {
        List<T> drained = new ArrayList<T>();
        while (running) {
            try {
                // The one-second timeout makes the loop recheck running even when nothing arrives.
                T first = queue.poll(1, TimeUnit.SECONDS);
                if (first == null) {
                    continue;
                }
                drained.add(first);
                queue.drainTo(drained, MAX_DRAIN_SIZE - 1);
                // Read once per batch, so the whole batch goes to one listener even if setListener
                // runs meanwhile.
                AsyncQueueingExecutorListener<T> current = listener;
                if (current == null) {
                    logger.warn("{} has no listener, dropping {} messages", executorName, drained.size());
                } else if (drained.size() == 1) {
                    current.execute(first);
                } else {
                    current.execute(drained);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the thread. stop interrupts the thread to
                // wake it.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                logger.error(executorName + " failed to handle messages", t);
            } finally {
                // Empties the reused list whether or not the listener failed, so no message is
                // handed over twice. A failed batch is lost.
                drained.clear();
            }
        }
    }

    /**
     * Stops the thread (waiting up to 3 s for it) and drops what is still queued.
     */
    public void stop() {
        // running is cleared first, so offer refuses new messages before the queue is emptied.
        running = false;
        thread.interrupt();
        try {
            thread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        queue.clear();
    }
}

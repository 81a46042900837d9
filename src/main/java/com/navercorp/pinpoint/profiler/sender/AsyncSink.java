/*
 * Sink interface implemented by the sender's queueing executor, which getSink hands to callers.
 */
package com.navercorp.pinpoint.profiler.sender;

public interface AsyncSink<T> {

    boolean offer(T dto);

    void clear();
}

package com.navercorp.pinpoint.profiler.sender;

import java.util.Collection;

/**
 * Handles what the executor takes off its queue: one message, or several taken at once.
 */
public interface AsyncQueueingExecutorListener<T> {

    void execute(Collection<T> messageList);

    void execute(T message);
}

package com.navercorp.pinpoint.profiler.sender;

/**
 * Sends DTOs without waiting for an answer.
 */
public interface DataSender<T> {

    boolean send(T data);

    void stop();
}

package com.navercorp.pinpoint.rpc;

/**
 * The outcome of a request to the collector.
 */
public interface Future<T> {

    T getResult();

    Throwable getCause();

    boolean isReady();

    boolean isSuccess();
}

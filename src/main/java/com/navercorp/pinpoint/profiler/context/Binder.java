package com.navercorp.pinpoint.profiler.context;

/**
 * Gives the calling thread its own reference to a value.
 */
public interface Binder<T> {

    Reference<T> get();
}

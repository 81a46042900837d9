/*
 * A plain holder without synchronization; get returns null before set and after clear.
 */
package com.navercorp.pinpoint.profiler.context;

/**
 * A holder of one value.
 */
public class Reference<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public void clear() {
        this.value = null;
    }
}

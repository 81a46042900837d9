/*
 * Gives each thread its own Reference, made by initialValue on that thread's first get and
 * returned again on its later calls.
 */
package com.navercorp.pinpoint.profiler.context;

public class ThreadLocalBinder<T> implements Binder<T> {

    private final ThreadLocal<Reference<T>> threadLocal = new ThreadLocal<Reference<T>>() {
        @Override
        protected Reference<T> initialValue() {
            return new Reference<T>();
        }
    };

    @Override
    public Reference<T> get() {
        return threadLocal.get();
    }
}

/*
 * An already-completed future made only through its two factories: success holds a result, failure
 * holds a cause.
 */
package com.navercorp.pinpoint.rpc;

/**
 * A finished request: either its result or the cause of its failure.
 */
public class DefaultFuture<T> implements Future<T> {

    private final T result;
    private final Throwable cause;

    private DefaultFuture(T result, Throwable cause) {
        this.result = result;
        this.cause = cause;
    }

    public static <T> DefaultFuture<T> success(T result) {
        return new DefaultFuture<T>(result, null);
    }

    public static <T> DefaultFuture<T> failure(Throwable cause) {
        return new DefaultFuture<T>(null, cause);
    }

    @Override
    public T getResult() {
        return result;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    @Override
    public boolean isReady() {
        // Always true, because instances exist only after completion.
        return true;
    }

    @Override
    public boolean isSuccess() {
        // Success just means there is no cause, so success(null) counts as successful with a null
        // result.
        return cause == null;
    }
}

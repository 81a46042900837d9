/*
 * Callback that receives the outcome of a request to the collector.
 */
package com.navercorp.pinpoint.rpc;

public interface FutureListener<T> {

    void onComplete(Future<T> future);
}

package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.rpc.FutureListener;
import com.navercorp.pinpoint.rpc.ResponseMessage;

/**
 * Sends DTOs to the collector as requests, which the collector answers.
 */
public interface EnhancedDataSender<T> extends DataSender<T> {

    boolean request(T data);

    boolean request(T data, int retryCount);

    boolean request(T data, FutureListener<ResponseMessage> listener);
}

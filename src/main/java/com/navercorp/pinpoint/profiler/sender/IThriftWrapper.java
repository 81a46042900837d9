/*
 * Wraps a Thrift bean; transmit serializes the unwrapped bean, not the wrapper.
 */
package com.navercorp.pinpoint.profiler.sender;

public interface IThriftWrapper<T> {

    T unwrap();

    void wrap(T thriftBean);
}

/*
 * Combines both interfaces, which transmit needs because it casts every wrapper to ITimeAware.
 */
package com.navercorp.pinpoint.profiler.sender;

import org.apache.thrift.TBase;

public interface ITimeAwareThriftWrapper<T extends TBase> extends IThriftWrapper<T>, ITimeAware {
}

/*
 * Contract for sending one Thrift record, answering with a boolean result.
 */
package com.navercorp.pinpoint.profiler.sender;

import org.apache.thrift.TBase;

public interface RecordDataSender {
    boolean send(TBase<?, ?> recordData);
}

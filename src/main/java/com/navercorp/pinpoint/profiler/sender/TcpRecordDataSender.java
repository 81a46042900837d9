/*
 * Adapts a DataSender to the RecordDataSender contract by passing each record straight to it and
 * returning its result unchanged.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.common.util.Assert;

import org.apache.thrift.TBase;

public class TcpRecordDataSender implements RecordDataSender {

    private final DataSender dataSender;

    public TcpRecordDataSender(DataSender dataSender) {
        // A null DataSender is rejected here, so a missing delegate shows up when the sender is
        // built.
        this.dataSender = Assert.requireNonNull(dataSender, "dataSender must not be null");

    }

    @Override
    public boolean send(TBase<?, ?> recordResult) {
        return dataSender.send(recordResult);
    }
}

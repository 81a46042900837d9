/*
 * Creates TcpRecordDataSender instances around the DataSender given to setDataSender and ignores
 * the record data config. Each create call returns a new sender that shares the same DataSender.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.bootstrap.config.RecordDataConfig;

public class TcpRecordDataSenderFactory implements RecordDataSenderFactory {

    private DataSender dataSender;

    @Override
    public void setRecordDataConfig(RecordDataConfig recordDataConfig) {
        // do nothing
    }

    public void setDataSender(DataSender dataSender) {
        this.dataSender = dataSender;
    }

    @Override
    public RecordDataSender create() {
        // setDataSender has to be called first, because a null DataSender is rejected by the
        // TcpRecordDataSender constructor.
        return new TcpRecordDataSender(dataSender);
    }
}

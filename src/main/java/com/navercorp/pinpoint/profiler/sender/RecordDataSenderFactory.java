/*
 * Builds record data senders; a record data config can be supplied before create is called.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.bootstrap.config.RecordDataConfig;

public interface RecordDataSenderFactory {
    void setRecordDataConfig(RecordDataConfig recordDataConfig);

    RecordDataSender create();
}

package com.navercorp.pinpoint.bootstrap.config;

/**
 * Settings of record-data senders; the TCP record sender needs none of them.
 */
public interface RecordDataConfig {
}

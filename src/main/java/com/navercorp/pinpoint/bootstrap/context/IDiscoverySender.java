package com.navercorp.pinpoint.bootstrap.context;

/**
 * Reports the agent's own discovery record.
 */
public interface IDiscoverySender {

    /**
     * Sends the record at once and schedules the next periodic send.
     */
    void sendNow();
}

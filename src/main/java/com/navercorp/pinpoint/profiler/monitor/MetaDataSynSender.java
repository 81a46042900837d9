/*
 * Declares a start and stop pair for a sender's lifecycle, with no arguments.
 */
package com.navercorp.pinpoint.profiler.monitor;

public interface MetaDataSynSender {
    void start();

    void stop();
}

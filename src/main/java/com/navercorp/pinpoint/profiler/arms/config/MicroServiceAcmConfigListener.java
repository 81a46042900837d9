/*
 * Lifecycle contract with start and stop, plus registration of MicroServiceACMChangeListener
 * callbacks.
 */
package com.navercorp.pinpoint.profiler.arms.config;

import com.navercorp.pinpoint.bootstrap.config.listener.MicroServiceACMChangeListener;

public interface MicroServiceAcmConfigListener {

    void start();

    void stop();

    void addListener(MicroServiceACMChangeListener changeListener);
}

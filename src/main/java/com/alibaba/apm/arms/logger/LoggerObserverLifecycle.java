/*
 * Lifecycle of a log observer: start, stop and run-time reconfiguration.
 */
package com.alibaba.apm.arms.logger;

import java.util.Properties;

public interface LoggerObserverLifecycle {

    void start();

    void stop();

    void config(Properties props);
}

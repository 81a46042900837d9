/*
 * Forwards remotely pushed configuration to the log-upload observer through its config method;
 * setDefaultLoggerObserver must be called before the first action.
 */
package com.alibaba.apm.arms.logger;

import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;
import com.navercorp.pinpoint.bootstrap.config.listener.RemoteOnlyConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.Map;
import java.util.Properties;

public class LogUploadConfigListener implements DiamondChangeListener, RemoteOnlyConfig {

    LoggerObserverLifecycle defaultLoggerObserver;

    private static final PLogger logger = PLoggerFactory.getLogger(LogUploadConfigListener.class.getName());

    public void setDefaultLoggerObserver(LoggerObserverLifecycle defaultLoggerObserver) {
        this.defaultLoggerObserver = defaultLoggerObserver;
    }

    @Override
    public void action(Properties properties, Map<String, Object> context) {
        // Any failure, including an observer that was never set or a flush limit that is not a
        // number, is logged here and does not reach the caller of action.
        try {
            this.defaultLoggerObserver.config(properties);
        } catch (Throwable e) {
            logger.error("Fail to action", e);
        }
    }

}

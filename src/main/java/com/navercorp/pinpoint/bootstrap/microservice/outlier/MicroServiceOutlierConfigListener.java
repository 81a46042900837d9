/*
 * Implements the ACM change callback by replacing the stored outlier Properties with each pushed
 * set and logging it; the context map is not read.
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

import com.navercorp.pinpoint.bootstrap.config.listener.MicroServiceACMChangeListener;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.Map;
import java.util.Properties;

/**
 * Holds the latest microservice config, whose profiler.dubbo.* and profiler.springCloud.* keys set outlier removal.
 */
public class MicroServiceOutlierConfigListener implements MicroServiceACMChangeListener {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(MicroServiceOutlierConfigListener.class);

    /**
     * Starts as an empty Properties object. Each action swaps the reference whole, so a reader
     * sees either the old set or the new one, never a merge of both.
     */
    private static volatile Properties outlierConfig = new Properties();

    @Override
    public void action(Properties properties, Map<String, Object> context) {
        outlierConfig = properties;
        LOGGER.warn("[Outlier] config applied: {}", properties);
    }
}

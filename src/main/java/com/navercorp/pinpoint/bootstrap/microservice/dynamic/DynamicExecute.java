/*
 * Keeps the last DynamicStatus applied in a volatile static field and logs each one at warn level.
 */
package com.navercorp.pinpoint.bootstrap.microservice.dynamic;

import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

/**
 * Holds the dynamic status last set.
 */
public class DynamicExecute {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(DynamicExecute.class);

    private static volatile DynamicStatus dynamicStatus;

    /**
     * The status must not be null, because it is stored and then dereferenced for the log line.
     */
    public static void execute(DynamicStatus status) {
        dynamicStatus = status;
        LOGGER.warn("[Dynamic] status applied: {}", status.getStatus());
    }
}

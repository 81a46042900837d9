/*
 * Keeps one timeout rule object per app id in a concurrent map and logs each change.
 */
package com.navercorp.pinpoint.bootstrap.microservice.timeout;

import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The timeout rules in force per app id.
 */
public class TimeoutConfigSyncUtil {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(TimeoutConfigSyncUtil.class);

    private static final ConcurrentMap<String, Object> TIMEOUT_CONFIGS = new ConcurrentHashMap<String, Object>();

    /**
     * Replaces the app's timeout rules; a null timeout removes them.
     */
    public static void sync(String appId, Object timeout) {
        // ConcurrentHashMap rejects null keys, so a null app id is dropped here without logging.
        if (appId == null) {
            return;
        }
        // ConcurrentHashMap also rejects null values, so a null timeout has to be turned into a
        // removal of that app's rules.
        if (timeout == null) {
            TIMEOUT_CONFIGS.remove(appId);
        } else {
            TIMEOUT_CONFIGS.put(appId, timeout);
        }
        LOGGER.warn("[Timeout] rules of {} applied: {}", appId, timeout);
    }
}

package com.navercorp.pinpoint.bootstrap.microservice.common;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The app ids whose common rules are listened for.
 */
public class CommonConstants {

    /**
     * App id to the time (ms) it was last subscribed.
     */
    private static final ConcurrentMap<String, Long> SUBSCRIBE_APP_IDS = new ConcurrentHashMap<String, Long>();

    /**
     * "a@b" gives "micro.service.common.a-b".
     */
    public static String getCommonDataId(String appId) {
        return String.format("micro.service.common.%s", appId.replace("@", "-"));
    }

    public static Set<Map.Entry<String, Long>> getSubscribeAppEntrySet() {
        return SUBSCRIBE_APP_IDS.entrySet();
    }

    public static void removeSubscribeAppIds(String appId) {
        SUBSCRIBE_APP_IDS.remove(appId);
    }

    public static Set<String> getAllSubscribeAppIds() {
        return SUBSCRIBE_APP_IDS.keySet();
    }
}

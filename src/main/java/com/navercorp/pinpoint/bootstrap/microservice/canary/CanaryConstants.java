package com.navercorp.pinpoint.bootstrap.microservice.canary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Canary (gray) routing rules pushed by the config server, and the app ids whose canary rules are listened for.
 */
public class CanaryConstants {

    /**
     * Routing environments of this region; replaced as a whole on each push.
     */
    public static volatile List<DynamicRouterEnv> DYNAMIC_ROUTER_ENVS = new ArrayList<DynamicRouterEnv>();

    /**
     * Tag of this instance, read from the pod annotations file.
     */
    public static volatile String GLOBAL_TAG = "";

    public static volatile List<RestRule> HTTP_RULES = new ArrayList<RestRule>();

    /**
     * Dubbo canary rules per app id.
     */
    public static final ConcurrentMap<String, List<ArgumentRule>> ARGUMENT_RULES = new ConcurrentHashMap<String, List<ArgumentRule>>();

    /**
     * Spring Cloud canary rules per app id.
     */
    public static final ConcurrentMap<String, List<RestRule>> REST_RULES = new ConcurrentHashMap<String, List<RestRule>>();

    public static volatile Set<String> ROCKET_MQ_CONSUMER_EXCLUDED_TAGS = new HashSet<String>();

    public static volatile boolean ROCKET_MQ_EXCLUDED_TAG_CHANGE_FLAG = false;

    /**
     * App id to the time (ms) it was last subscribed.
     */
    private static final ConcurrentMap<String, Long> SUBSCRIBE_APP_IDS = new ConcurrentHashMap<String, Long>();

    public static Set<Map.Entry<String, Long>> getSubscribeAppEntrySet() {
        return SUBSCRIBE_APP_IDS.entrySet();
    }

    public static void removeSubscribeAppIds(String appId) {
        SUBSCRIBE_APP_IDS.remove(appId);
    }

    public static Set<String> getAllAppIds() {
        return SUBSCRIBE_APP_IDS.keySet();
    }
}

package com.navercorp.pinpoint.profiler.monitor.health;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide alert store keyed by check type. A later alert of the same type replaces the
 * earlier one until it is sent.
 */
public class HealthCheckManager {

    private static final HealthCheckManager instance = new HealthCheckManager();
    private ConcurrentHashMap result = new ConcurrentHashMap();

    public static HealthCheckManager getInstance() {
        return instance;
    }

    public void addAlert(String type, Msg msg) {
        result.put(type, msg);
    }


    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Msg> getResult() {
        return result;
    }

    public void clear() {
        result.clear();
    }

    public boolean isTargetException(String exception) {
        if ("java.lang.OutOfMemoryError".equals(exception)) {
            return true;
        } else {
            return false;
        }
    }

}

package com.navercorp.pinpoint.common.arms.logger;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The observers that ArmsLogger hands each log line to, by name; registering a name again replaces its observer.
 */
public final class LoggerObserverRegistry {

    private static final ConcurrentMap<String, LoggerObserver> OBSERVERS = new ConcurrentHashMap<String, LoggerObserver>();

    private LoggerObserverRegistry() {
    }

    public static void register(String name, LoggerObserver observer) {
        OBSERVERS.put(name, observer);
    }

    public static void unregister(String name) {
        OBSERVERS.remove(name);
    }

    static Collection<LoggerObserver> getObservers() {
        return OBSERVERS.values();
    }
}

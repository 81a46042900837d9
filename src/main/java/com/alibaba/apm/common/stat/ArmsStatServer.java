package com.alibaba.apm.common.stat;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.stat.SimpleStatHandler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands each stat line written under a name to the stat handler registered under that name; flush
 * makes every handler pass on what it gathered.
 */
public class ArmsStatServer {

    private static final ArmsStatServer INSTANCE = new ArmsStatServer();

    private final ConcurrentMap<String, SimpleStatHandler> statHandlers = new ConcurrentHashMap<String, SimpleStatHandler>();

    public static ArmsStatServer getInstance() {
        return INSTANCE;
    }

    /**
     * A handler added under a name already taken replaces the one before it.
     */
    public void addStatHandler(SimpleStatHandler statHandler) {
        statHandlers.put(statHandler.getName(), statHandler);
    }

    /**
     * @return false when no handler is registered under the name; the line is then dropped.
     */
    public boolean stat(String name, String line) {
        SimpleStatHandler statHandler = statHandlers.get(name);
        if (statHandler == null) {
            return false;
        }
        statHandler.stat(line);
        return true;
    }

    /**
     * A handler that fails does not keep the others from flushing.
     */
    public void flush() {
        for (SimpleStatHandler statHandler : statHandlers.values()) {
            try {
                statHandler.flush();
            } catch (Throwable e) {
                TraceLogger.warn("stat flush of " + statHandler.getName() + " failed.", e);
            }
        }
    }
}

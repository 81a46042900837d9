package com.alibaba.apm.common.store;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands each piece of data stored under a name to the store handler registered under that name.
 */
public class ArmsStoreServer {

    private static final ArmsStoreServer INSTANCE = new ArmsStoreServer();

    private final ConcurrentMap<String, StoreHandler> storeHandlers = new ConcurrentHashMap<String, StoreHandler>();

    public static ArmsStoreServer getInstance() {
        return INSTANCE;
    }

    /**
     * A handler added under a name already taken replaces the one before it.
     */
    public void addStoreHandler(StoreHandler storeHandler) {
        storeHandlers.put(storeHandler.getName(), storeHandler);
    }

    /**
     * @return false when no handler is registered under the name; the data is then dropped.
     */
    public boolean store(String name, String data) {
        StoreHandler storeHandler = storeHandlers.get(name);
        if (storeHandler == null) {
            return false;
        }
        storeHandler.store(data);
        return true;
    }
}

package com.alibaba.middleware.tracing.store;

import com.alibaba.apm.common.store.StoreHandler;

/**
 * Stand-in for the tracing client's base of store handlers: a named store handler, so the agent's
 * store server hands it the data stored under its name.
 */
public abstract class AbstractStoreHander implements StoreHandler {

    private volatile String name;

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}

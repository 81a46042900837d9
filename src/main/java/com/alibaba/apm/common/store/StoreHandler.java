package com.alibaba.apm.common.store;

/**
 * Takes the data stored under its name in the {@link ArmsStoreServer}.
 */
public interface StoreHandler {

    String getName();

    void store(String data);

    void flush();
}

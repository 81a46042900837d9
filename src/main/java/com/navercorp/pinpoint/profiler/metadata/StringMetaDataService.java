package com.navercorp.pinpoint.profiler.metadata;

/**
 * Cache of string metadata sent once to the collector and referred to by id.
 */
public interface StringMetaDataService {

    /**
     * Returns the id of the string, caching it when new.
     */
    String cacheString(String value);

    /**
     * Caches the value under the given id.
     */
    void cacheKeyValue(String key, String value);
}

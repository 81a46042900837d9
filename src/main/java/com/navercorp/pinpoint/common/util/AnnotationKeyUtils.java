/*
 * Indexes every AnnotationKey constant by its numeric code once, when the class loads, so a code
 * read back from data can be turned into its key with cache.get.
 */
package com.navercorp.pinpoint.common.util;

import com.navercorp.pinpoint.common.trace.AnnotationKey;

import java.util.HashMap;
import java.util.Map;

public final class AnnotationKeyUtils {

    /**
     * Every annotation key by its code.
     */
    public static final Map<Integer, AnnotationKey> cache = new HashMap<Integer, AnnotationKey>();

    static {
        for (AnnotationKey key : AnnotationKey.values()) {
            // The codes are distinct (20, 46 to 50, 60, 70, 71), so no entry is overwritten; get
            // with a code not listed returns null.
            cache.put(key.getCode(), key);
        }
    }

    private AnnotationKeyUtils() {
    }
}

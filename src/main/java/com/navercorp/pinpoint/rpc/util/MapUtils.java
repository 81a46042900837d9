/*
 * Map check that treats both null and empty maps as empty.
 */
package com.navercorp.pinpoint.rpc.util;

import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}

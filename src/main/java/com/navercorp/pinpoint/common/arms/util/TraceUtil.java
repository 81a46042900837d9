package com.navercorp.pinpoint.common.arms.util;

public final class TraceUtil {

    private TraceUtil() {
    }

    /**
     * A service type's code is its rpc type times 100 plus the number of the library within that
     * rpc type, so the service types 6000 to 6099 (MySQL drivers) all have the rpc type 60.
     */
    public static int getRpcType(short serviceType) {
        return serviceType / 100;
    }
}

/*
 * Exposes one shared NullRT object through a public static constant.
 */
package com.navercorp.pinpoint.profiler.instrument.rt;

public class NullRT {
    public static final NullRT NullRT_INSTANCE = new NullRT();
}

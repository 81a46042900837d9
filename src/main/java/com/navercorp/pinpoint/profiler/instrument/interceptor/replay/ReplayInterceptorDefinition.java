/*
 * Adds a settable "centre" flag and a reflective replay Method to InterceptorDefinition.
 */
package com.navercorp.pinpoint.profiler.instrument.interceptor.replay;

import com.navercorp.pinpoint.profiler.instrument.interceptor.InterceptorDefinition;

import java.lang.reflect.Method;

public interface ReplayInterceptorDefinition extends InterceptorDefinition {

    boolean isCentre();

    Method getReplayMethod();

    void setCentre(boolean centre);

}

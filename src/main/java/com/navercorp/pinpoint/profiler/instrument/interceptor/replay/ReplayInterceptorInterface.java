/*
 * Declares a type-level annotation that is kept at run time and carries one required Class value.
 */
package com.navercorp.pinpoint.profiler.instrument.interceptor.replay;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ReplayInterceptorInterface {
    Class<?> value();
}

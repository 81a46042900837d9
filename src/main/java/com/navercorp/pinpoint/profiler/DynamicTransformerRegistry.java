/*
 * Extends the dynamic transform request listener with a lookup that returns a ClassFileTransformer
 * for a class loader and class name.
 */
package com.navercorp.pinpoint.profiler;

import com.navercorp.pinpoint.bootstrap.instrument.DynamicTransformRequestListener;

import java.lang.instrument.ClassFileTransformer;

public interface DynamicTransformerRegistry extends DynamicTransformRequestListener {
    /**
     * Get a transformer.
     */
    ClassFileTransformer getTransformer(ClassLoader classLoader, String javassistName);

}

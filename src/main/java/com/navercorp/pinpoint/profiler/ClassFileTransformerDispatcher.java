/*
 * Redeclares the JVM ClassFileTransformer transform method as this type's single entry point; per
 * java.lang.instrument, a null return leaves the class bytes unchanged.
 */
package com.navercorp.pinpoint.profiler;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public interface ClassFileTransformerDispatcher extends ClassFileTransformer {

    @Override
    byte[] transform(ClassLoader classLoader, String internalName, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classFileBuffer) throws IllegalClassFormatException;
}

/*
 * Decides from a class's loader, internal name and bytes whether handling goes on: CONTINUE is
 * true, SKIP is false.
 */
package com.navercorp.pinpoint.profiler;

import java.security.ProtectionDomain;

public interface ClassFileFilter {
    boolean SKIP = false;
    boolean CONTINUE = true;

    boolean accept(ClassLoader classLoader, String internalName, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classFileBuffer);
}

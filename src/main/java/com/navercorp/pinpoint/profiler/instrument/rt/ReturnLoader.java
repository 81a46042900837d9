/*
 * Chooses how generated bytecode returns a method's result: unboxed primitive, plain return for
 * void, or object return.
 */
package com.navercorp.pinpoint.profiler.instrument.rt;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;

public interface ReturnLoader {
    public String getReturnObjClassName();
    public int getOpcode();
    public void loadReturn(InsnList il, int resultIndex);

    /**
     * A null type and the "void" name both map to the VoidReturnLoader singleton. Primitive names
     * reuse the shared loaders, and any other type gets a new ObjectReturnLoader on each call.
     */
    static ReturnLoader getOrCreateReturnLoader(Type returnType) {
        if (returnType == null) {
            return VoidReturnLoader.instance;
        }

        String className = returnType.getClassName();

        ReturnLoader returnLoader = JavaBaseTypeReturnLoader.getReturnLoader(className);
        if (returnLoader != null) {
            return returnLoader;
        }

        if (VoidReturnLoader.instance.getReturnObjClassName().equals(className)) {
            return VoidReturnLoader.instance;
        } else {
            return new ObjectReturnLoader(returnType);
        }
    }
}

/*
 * Singleton ReturnLoader for void methods. Its "void" name is what
 * ReturnLoader.getOrCreateReturnLoader matches, and loadReturn ignores resultIndex and emits only
 * RETURN.
 */
package com.navercorp.pinpoint.profiler.instrument.rt;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;

public class VoidReturnLoader implements ReturnLoader {
    public final static VoidReturnLoader instance = new VoidReturnLoader();

    private VoidReturnLoader () {
    }

    @Override
    public String getReturnObjClassName() {
        return "void";
    }

    @Override
    public int getOpcode() {
        return Opcodes.RETURN;
    }

    @Override
    public void loadReturn(InsnList il, int resultIndex) {
        il.add(new InsnNode(Opcodes.RETURN));
    }
}

/*
 * Emits ASM instructions that return a boxed result as a primitive. An Object held in a local slot
 * is cast to its wrapper class, unboxed with the matching xxxValue call, and returned with the
 * opcode for that primitive. One shared instance per primitive name is built in a static map when
 * the class loads. ReturnLoader.getOrCreateReturnLoader looks primitives up here before it tries
 * the void and object cases.
 */
package com.navercorp.pinpoint.profiler.instrument.rt;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class JavaBaseTypeReturnLoader implements ReturnLoader {
    /**
     * Keyed by the primitive's Java name as ASM's Type.getClassName gives it, such as "int" or
     * "double".
     */
    private final static Map<String, JavaBaseTypeReturnLoader> map = new HashMap<String, JavaBaseTypeReturnLoader>();
    static {
        // All eight puts share one try block, so an exception in any constructor skips every entry
        // after it, and lookups for those names return null.
        try {
            // byte, short, boolean and char also use IRETURN, because the JVM carries them on the
            // stack as int.
            map.put("int", new JavaBaseTypeReturnLoader("int", "java.lang.Integer", Opcodes.IRETURN));
            map.put("byte", new JavaBaseTypeReturnLoader("byte", "java.lang.Byte", Opcodes.IRETURN));
            map.put("short", new JavaBaseTypeReturnLoader("short", "java.lang.Short", Opcodes.IRETURN));
            map.put("long", new JavaBaseTypeReturnLoader("long", "java.lang.Long", Opcodes.LRETURN));
            map.put("boolean", new JavaBaseTypeReturnLoader("boolean", "java.lang.Boolean", Opcodes.IRETURN));
            map.put("char", new JavaBaseTypeReturnLoader("char", "java.lang.Character", Opcodes.IRETURN));
            map.put("float", new JavaBaseTypeReturnLoader("float", "java.lang.Float", Opcodes.FRETURN));
            map.put("double", new JavaBaseTypeReturnLoader("double", "java.lang.Double", Opcodes.DRETURN));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private final String baseType;
    private final String baseTypeObjectClass;
    private final String baseTypeObjectPath;
    private final String valueMethod;
    private final String valueMethodDesc;
    private final int opcode;

    private JavaBaseTypeReturnLoader(String baseType, String baseTypeObjectClass, int opcode) throws ClassNotFoundException, NoSuchMethodException {
        this.baseType = baseType;
        this.baseTypeObjectClass = baseTypeObjectClass;
        // Internal names use slashes, so "java.lang.Integer" becomes "java/lang/Integer" for
        // CHECKCAST and INVOKEVIRTUAL.
        this.baseTypeObjectPath = baseTypeObjectClass.replace(".", "/");
        // Looks up the wrapper's unboxing method by reflection. For "int" this finds
        // Integer.intValue, whose descriptor becomes "()I".
        Method method = Class.forName(baseTypeObjectClass).getDeclaredMethod(baseType + "Value");
        this.valueMethod = method.getName();
        this.valueMethodDesc = Type.getMethodDescriptor(method);

        this.opcode = opcode;
    }

    public static ReturnLoader getReturnLoader(String baseType) {
        // Returns null for any name outside the eight primitives, which lets the caller fall
        // through to the void and object loaders.
        return map.get(baseType);
    }

    @Override
    public String getReturnObjClassName() {
        return baseTypeObjectClass;
    }

    @Override
    public int getOpcode() {
        return opcode;
    }

    @Override
    public void loadReturn(InsnList il, int resultIndex) {
        // For int the sequence is ALOAD resultIndex, CHECKCAST java/lang/Integer, INVOKEVIRTUAL
        // intValue ()I, IRETURN. A null in the slot fails at the unboxing call, and a value of
        // another wrapper type fails at the cast.
        il.add(new VarInsnNode(Opcodes.ALOAD, resultIndex));
        il.add(new TypeInsnNode(Opcodes.CHECKCAST, baseTypeObjectPath));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, baseTypeObjectPath, valueMethod, valueMethodDesc, false));
        il.add(new InsnNode(opcode));
    }
}

/*
 * Reflection helpers for reaching classes through a given class loader and calling their public
 * methods.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

import java.lang.reflect.Method;

public class ClassLoadUtils {

    /**
     * @return the class, or null when the loader cannot load it
     */
    public static Class loadClass(ClassLoader classLoader, String className) {
        try {
            // false leaves the class uninitialized, and catching Throwable turns linkage errors
            // into null too.
            return Class.forName(className, false, classLoader);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Method getMethod(Class clazz, String name, Class[] parameterTypes) throws NoSuchMethodException {
        Method method = clazz.getMethod(name, parameterTypes);
        // getMethod finds public methods only, inherited ones included.
        method.setAccessible(true);
        return method;
    }

    public static Object invokeMethod(Method method, Object target, Object[] arguments) throws Exception {
        // An exception thrown by the called method arrives wrapped in InvocationTargetException.
        return method.invoke(target, arguments);
    }
}

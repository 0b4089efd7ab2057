/*
 * Invokes methods and constructors by name through reflection. Classes and declared methods are
 * resolved through the ReflectionCache singleton. Parameter types either come from the caller or
 * are taken from the runtime classes of the arguments. Each method found is made accessible before
 * the call, so private methods can be invoked too.
 */
package app.reflect;

import java.lang.reflect.Method;

public class ReflectInvoker {
    private static Class[] toClassArray(Object[] objects) {
        // Uses exact runtime classes. An Integer argument yields Integer.class, so a method
        // declared with int or Object will not match. A null element throws NullPointerException.
        Class[] arr = new Class[objects.length];
        for (int i =0; i < objects.length; i++) {
            arr[i] = objects[i].getClass();
        }
        return arr;

    }

    private static Object invokeWithTypes(Class<?> listenerClass, Object Target, String methodName, Class[] paramTypes, Object[] args) throws Exception {
        // Null or empty args choose the no-argument lookup, and any paramTypes are then ignored.
        int paramLen = null == args ? 0 : args.length;
        Method m = null;
        if (paramLen > 0) {
            // Declared-method lookup searches only this class. Because callers pass
            // Target.getClass(), a method declared in a superclass is not found.
            m = ReflectionCache.getInstance().getDeclaredMethodCached(listenerClass, methodName, paramTypes);
            m.setAccessible(true);
            return m.invoke(Target, args);
        } else {
            m = ReflectionCache.getInstance().getDeclaredMethodCached(listenerClass, methodName);
            m.setAccessible(true);
            return m.invoke(Target);
        }

    }

    private static Object invokeWithArgs(Class<?> listenerClass, Object Target, String methodName, Object[] args) throws Exception {
        Method m = null;
        int paramLen = null == args ? 0 : args.length;
        if (paramLen > 0) {
            m = ReflectionCache.getInstance().getDeclaredMethodCached(listenerClass, methodName, toClassArray(args));
            m.setAccessible(true);
            return m.invoke(Target, args);
        } else {
            m = ReflectionCache.getInstance().getDeclaredMethodCached(listenerClass, methodName);
            m.setAccessible(true);
            return m.invoke(Target);
        }
    }

    public static Object invokeMethod(Object Target, String methodName, Class[] paramTypes, Object[] args) throws Exception {
        return invokeWithTypes(Target.getClass(), Target, methodName, paramTypes, args);

    }

    public static Object invokeMethodAutoTypes(Object Target, String methodName, Object[] args) throws Exception {
        return invokeWithArgs(Target.getClass(), Target, methodName, args);
    }


    public static Object newInstance2(String clsName, Class<?>[] paramTypes, Object[] args) throws Exception {
        int paramLen;
        paramLen = null == args ? 0 : args.length;
        // With no arguments, the public no-argument constructor is used. Otherwise getConstructor
        // needs a public constructor that exactly matches paramTypes.
        if (null == args || paramLen <= 0) {
            Class cls = ReflectionCache.getInstance().loadClass(clsName);
            return cls.getConstructor().newInstance();
        } else {
            Class cls = ReflectionCache.getInstance().loadClass(clsName);
            return cls.getConstructor(paramTypes).newInstance(args);
        }
    }

    /** Calls a static method of the named class. */
    public static Object invokeStatic(String clsName, String methodName, Class[] paramTypes, Object[] args) throws Exception {
        Class<?> cls = ReflectionCache.getInstance().loadClass(clsName);
        // A null target makes Method.invoke call the method as static.
        return invokeWithTypes(cls, null, methodName, paramTypes, args);
    }
}

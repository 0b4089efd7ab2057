/*
 * Each wrapper pairs a value with the class its members are looked up on, and receiver() derives
 * the call target from that pair: forName stores the class as both, which gives a null, static
 * target. call picks an overload by the arguments' runtime types, callWithTypes by declared types
 * through findMethod; both end in invoke, which wraps the result for the next step.
 */
package app.device;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import app.reflect.ReflectionCache;

/**
 * Fluent reflection: wrap a class (forName/onClass) or an object (wrap/onObject), call methods and
 * read fields on it, and get() the result. On a wrapped class the calls are static; each call
 * returns a wrapper of what the method returned. Methods and fields are looked up on the class and
 * its superclasses, private ones included. A failed lookup or call throws an unchecked
 * IllegalStateException with the cause.
 */
public class ReflectHelper {
    private final Object value;
    /**
     * Where lookups start: the value's runtime class, Object for a wrapped null, or the declared
     * return type after a null result.
     */
    private final Class<?> type;

    private ReflectHelper(Object value, Class<?> type) {
        this.value = value;
        this.type = type;
    }

    public static ReflectHelper forName(String className) {
        try {
            Class<?> cls = ReflectionCache.getInstance().loadClass(className);
            return new ReflectHelper(cls, cls);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ReflectHelper onClass(String className) {
        return forName(className);
    }

    public static ReflectHelper wrap(Object object) {
        return new ReflectHelper(object, object == null ? Object.class : object.getClass());
    }

    public static ReflectHelper onObject(Object object) {
        return wrap(object);
    }

    public static ReflectHelper findClass(String className) {
        return forName(className);
    }

    /** The wrapped value: the call's result, the object, or the class after forName. */
    public Object get() {
        return value;
    }

    private Object receiver() {
        // Compared by identity: only a forName wrapper has value == type, so wrap(String.class),
        // whose type is Class.class, still calls Class's methods on the String class object.
        return value == type ? null : value;
    }

    public Method findMethod(String name, Class<?>... parameterTypes) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = ReflectionCache.getInstance().getDeclaredMethodCached(c, name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new IllegalStateException(new NoSuchMethodException(type.getName() + "." + name));
    }

    /** Calls the method whose parameters accept the arguments' runtime types. */
    public ReflectHelper call(String name, Object... args) {
        // Subclass first, so an override wins over the method it hides; within one class
        // getDeclaredMethods has no fixed order, so which of two fitting overloads runs is not
        // defined.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return invoke(m, args);
                }
            }
        }
        throw new IllegalStateException(new NoSuchMethodException(type.getName() + "." + name));
    }

    public ReflectHelper callWithArgs(String name, Object[] args) {
        return call(name, args);
    }

    public ReflectHelper invoke(String name) {
        return call(name);
    }

    /** Calls the method with the parameter types given beside each argument. */
    @SafeVarargs
    public final ReflectHelper callWithTypes(String name, Pair<?, Class<?>>... typedArgs) {
        Class<?>[] types = new Class<?>[typedArgs.length];
        Object[] args = new Object[typedArgs.length];
        for (int i = 0; i < typedArgs.length; i++) {
            args[i] = typedArgs[i].first;
            types[i] = typedArgs[i].second;
        }
        // Method.invoke unboxes and widens each argument, so the pair (5, long.class) reaches a
        // long parameter that call would not match.
        return invoke(findMethod(name, types), args);
    }

    private ReflectHelper invoke(Method m, Object[] args) {
        try {
            // An exception from the called method comes as InvocationTargetException, a
            // ReflectiveOperationException, so it too is rethrown as IllegalStateException.
            Object result = m.invoke(receiver(), args);
            // After a void method the type is void.class, which declares nothing, so chaining a
            // further call throws.
            return result == null ? new ReflectHelper(null, m.getReturnType()) : wrap(result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field findField(String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalStateException(new NoSuchFieldException(type.getName() + "." + name));
    }

    public Object getField(String name) {
        Field f = findField(name);
        try {
            // Static fields are read with no target, so they work from an object wrapper too;
            // instance fields need a wrapped object.
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : receiver());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object getFieldValue(String name) {
        return getField(name);
    }

    public Object staticField(String name) {
        return getField(name);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    private static boolean accepts(Class<?>[] parameters, Object[] args) {
        // Arity must match, so call(name) with no arguments reaches only parameterless methods.
        if (parameters.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            Class<?> p = box(parameters[i]);
            // A null fits any reference parameter but no primitive one; otherwise the argument
            // must be an instance of the boxed type, with no widening: an Integer 5 fits int or
            // Object, not long.
            if (args[i] == null ? parameters[i].isPrimitive() : !p.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == byte.class) return Byte.class;
        if (c == short.class) return Short.class;
        if (c == char.class) return Character.class;
        return Void.class;
    }
}

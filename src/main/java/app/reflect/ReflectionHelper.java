/*
 * Wraps a class, or an object's class, to look up one member at a time and make it accessible;
 * field() keeps its result for unwrap(), while method() returns its result at once.
 */
package app.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds a field of a class or a method of an object's class through ReflectionCache, made
 * accessible.
 */
public class ReflectionHelper {
    private final Class<?> type;
    private Field field;

    private ReflectionHelper(Class<?> type) {
        this.type = type;
    }

    public static ReflectionHelper forClass(Class<?> type) {
        return new ReflectionHelper(type);
    }

    public static ReflectionHelper forObject(Object object) {
        return new ReflectionHelper(object.getClass());
    }

    public ReflectionHelper field(String name) throws NoSuchFieldException {
        // Only this class's own declarations are searched, not superclasses; a missing name throws
        // before field changes.
        field = type.getDeclaredField(name);
        field.setAccessible(true);
        return this;
    }

    public Field unwrap() {
        // Null until field() succeeds.
        return field;
    }

    public Method method(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method m = ReflectionCache.getInstance().getPublicMethodCached(type, name, parameterTypes);
        m.setAccessible(true);
        return m;
    }
}

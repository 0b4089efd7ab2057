/*
 * Holds one loaded Class plus maps of its Method and Field objects, keyed by caller-built strings.
 * ReflectionCache keys each method by its name plus its parameter types.
 */
package app.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ClassCache {
    public final Class<?> clazz;
    public final HashMap<String, Method> methodCache = new HashMap();
    public final HashMap<String, Field> fieldCache = new HashMap();

    public ClassCache(Class<?> c, String name) {
        this.clazz = c;
    }

    /**
     * Putting the same key again replaces the earlier Method.
     */
    public void cacheMethod(String name, Method m) {
        methodCache.put(name, m);
    }


    public Method getCachedMethod(String name) {
        return methodCache.get(name);
    }
}

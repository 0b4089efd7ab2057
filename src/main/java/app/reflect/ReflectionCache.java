/*
 * A process-wide cache of loaded classes and their looked-up methods, keyed by class name. A class
 * is resolved with Class.forName once and wrapped in a ClassCache. Method lookups build a key from
 * the method name plus each parameter type's toString() and store the Method inside that
 * ClassCache. Declared and public lookups share the same per-class map and key format, so a Method
 * cached by one is returned by the other.
 */
package app.reflect;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ReflectionCache {
    private final String name = "ReflectionCache";

    public static ReflectionCache getInstance() {

        return InstanceHolder.INSTANCE;

    }

    private static class InstanceHolder {
        /**
         * Created once, when the holder class is first initialized, which the JVM does on the
         * first getInstance call.
         */
        private static final ReflectionCache INSTANCE = new ReflectionCache();
    }

//实现缓存操作

    private static HashMap<String, ClassCache> instances;

    /**
     * Runs only once through the holder, and fills the static map that every lookup reads.
     */
    private ReflectionCache() {
        instances = new HashMap<>();
    }

    private void putEntry(String key, ClassCache clsCache) {
        instances.put(key, clsCache);
    }

    public Class<?> loadClass(String clsName) throws ClassNotFoundException {
        return loadClassCached(clsName,Boolean.TRUE);
    }

    public Class<?> loadClassCached(String clsName, Boolean enableCache) throws ClassNotFoundException {
        Class cls = null;
        // With false, the map is bypassed and neither read nor written.
        if (enableCache) {
            ClassCache cachedCls = instances.get(clsName);
            if (null != cachedCls) {
                return cachedCls.clazz;
            } else {
                cls = Class.forName(clsName);
                //缓存类对象
                ClassCache clsCache = new ClassCache(cls, clsName);
                putEntry(clsName, clsCache);
                return cls;
            }
        } else {
            return Class.forName(clsName);
        }
    }

    public Method getDeclaredMethodCached(Class<?> cls, String methodName, Class<?>... paramTypes) throws NoSuchMethodException {
        ClassCache clsCache = instances.get(cls.getName());
        if (null == clsCache) {
            //加载类一次
            try {
                // If Class.forName cannot resolve the name, the stack trace is printed, no entry
                // is added, and the method returns null.
                loadClassCached(cls.getName(),Boolean.TRUE);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();

            }
        }

        clsCache = instances.get(cls.getName());
        if (null != clsCache) {
            //查找缓存方法: 键为方法名+参数类型名
            String key = methodName;
            for (Class<?> c: paramTypes) {
                // For example, "get" with String gives the key "getclass java.lang.String", and a
                // lookup with no parameters uses just "get".
                key +=c.toString();
            }
            Method m = clsCache.getCachedMethod(key);
            if (null == m) {
                // If the method is missing, NoSuchMethodException propagates and nothing is
                // cached.
                m = cls.getDeclaredMethod(methodName, paramTypes);
                clsCache.cacheMethod(key, m);
                return m;
            } else {
                return m;
            }

        } else {
            //缓存失败
            return null;
        }
    }

    public Method getPublicMethodCached(Class<?> cls, String methodName, Class<?>... paramTypes) throws NoSuchMethodException {
        ClassCache clsCache = instances.get(cls.getName());
        if (null == clsCache) {
            //加载类一次
            try {
                loadClassCached(cls.getName(), Boolean.TRUE);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();

            }
        }
        clsCache = instances.get(cls.getName());
        if (null != clsCache) {
            //查找缓存方法: 键为方法名+参数类型名
            String key = methodName;
            for (Class<?> c: paramTypes) {
                key +=c.toString();
            }
            Method m = clsCache.getCachedMethod(key);
            if (null == m) {
                // Unlike the declared lookup, getMethod also finds inherited public methods.
                m = cls.getMethod(methodName, paramTypes);
                clsCache.cacheMethod(key, m);
                return m;
            } else {
                return m;
            }

        } else {
            //缓存失败
            return null;
        }
    }

}

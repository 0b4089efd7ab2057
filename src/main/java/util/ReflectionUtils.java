package util;

import android.content.Context;
import android.util.Log;

import app.reflect.ReflectInvoker;
import app.reflect.ReflectionCache;
import app.reflect.ReflectionHelper;

import java.lang.reflect.Method;

/**
 * Reflective access to the hidden platform methods the render functors call. Classes and methods
 * are looked up through app.reflect's cache.
 */
public class ReflectionUtils {
    private static boolean exempted;

    /**
     * Exempts this process from the hidden-API checks, so the platform methods looked up here can
     * be found. The exemption is set once; a platform that refuses it leaves the lookups as they
     * are, and a failed lookup is reported by its caller.
     */
    public static synchronized void init(Context context) {
        if (exempted) {
            return;
        }
        try {
            Object runtime = ReflectInvoker.invokeStatic("dalvik.system.VMRuntime", "getRuntime", null, null);
            ReflectInvoker.invokeMethod(runtime, "setHiddenApiExemptions",
                    new Class[]{String[].class}, new Object[]{new String[]{"L"}});
            exempted = true;
        } catch (Throwable e) {
            Log.w("RenderFilter", "hidden api exemption refused, package=" + context.getPackageName(), e);
        }
    }

    public static ClassRef forName(String className) throws ClassNotFoundException {
        return new ClassRef(ReflectionCache.getInstance().loadClass(className));
    }

    public static ClassRef forNameIn(ClassLoader classLoader, String className) throws ClassNotFoundException {
        return new ClassRef(Class.forName(className, true, classLoader));
    }

    public static ClassRef forClass(Class<?> type) {
        return new ClassRef(type);
    }

    public static class ClassRef {
        private final Class<?> type;

        ClassRef(Class<?> type) {
            this.type = type;
        }

        /**
         * A public method of the class, inherited ones included, made accessible.
         */
        public MethodRef getMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
            return new MethodRef(ReflectionHelper.forClass(type).method(name, parameterTypes));
        }
    }

    public static class MethodRef {
        private final Method method;

        MethodRef(Method method) {
            this.method = method;
        }

        public Method method() {
            return method;
        }

        /**
         * The receiver is null for a static method.
         */
        public Object invoke(Object receiver, Object... args) throws Exception {
            return method.invoke(receiver, args);
        }
    }
}

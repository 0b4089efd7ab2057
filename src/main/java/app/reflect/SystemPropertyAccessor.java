/*
 * Reads Android system properties by calling SystemProperties.get through reflection, using
 * ReflectionCache to load the class and method. An IllegalArgumentException is rethrown, while any
 * other failure is swallowed and the fallback value is returned.
 */
package app.reflect;

import java.lang.reflect.Method;

public class SystemPropertyAccessor {
    public static String getSystemProperty(String name) throws IllegalArgumentException {
        String ret = "";
        try {
            Class SystemProperties = ReflectionCache.getInstance().loadClass("android.os.SystemProperties");
            //Parameters Types
            Class[] paramTypes = {String.class};
            Method get = ReflectionCache.getInstance().getPublicMethodCached(SystemProperties,"get",paramTypes);
            // get is static, so the target passed to invoke is ignored.
            ret = (String) get.invoke(SystemProperties, name);

        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
        }
        return ret;
    }

    public static String getSystemPropertyOrDefault(String name, String defaultValue) throws IllegalArgumentException {
        // The default stands both when the property is unset and when reflection fails.
        String ret = defaultValue;
        try {
            Class SystemProperties = ReflectionCache.getInstance().loadClass("android.os.SystemProperties");
            //Parameters Types
            Class[] paramTypes = {String.class, String.class};
            Method get = ReflectionCache.getInstance().getPublicMethodCached(SystemProperties,"get",paramTypes);
            // The two-argument form returns defaultValue when the property has no value.
            ret = (String) get.invoke(SystemProperties, name, defaultValue);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
        }
        return ret;
    }

}

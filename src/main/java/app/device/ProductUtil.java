/*
 * Answers two build questions: whether the system channel property equals a fixed value, and
 * whether the platform's hidden BuildExt class reports an international product. The reflective
 * path caches the class, the method and the boolean result in static fields, and any lookup
 * failure yields false.
 */
package app.device;

import android.annotation.SuppressLint;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProductUtil {

    private static Boolean isInternationalCache = null;

    /**
     * 方法查找缓存.
     */
    private static Method isInternationalMethod = null;

    /**
     * 方法查找缓存.
     */
    private static Class buildExtClass = null;

    /**
     * 是否是 hq 渠道
     */
    public static boolean isHqChannel() {
        // Any exception, including one from the property read, is swallowed and treated as false;
        // an unset property reads as an empty string.
        try {
            String channel = DeviceUtils.getSystemProperty("ro.flyme.build.channel", "");
            Log.i("ProductUtil", " , isHQChannel  chanel " + channel);
            if ("fawhq".equals(channel)) {
                Log.i("ProductUtil", " , isHQChannelChannel  ture ");
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * 是否是国际版.
     *
     * @return 是否为国际版.
     */
    @SuppressLint("PrivateApi")
    public static boolean isProductInternational() {
        // The class, the method and the result are each looked up once and then reused. The result
        // is computed whenever it is not yet cached.
        try {
            // A failed lookup leaves its field null, so a later call retries from that step.
            if (buildExtClass == null) {
                buildExtClass = Class.forName("android.os.BuildExt");
            }
            if (isInternationalMethod == null) {
                isInternationalMethod = buildExtClass.getMethod("isProductInternational");
            }
            if (isInternationalCache == null) {
                isInternationalCache = (Boolean) isInternationalMethod.invoke(null);
            }
            // Once stored, the answer is returned without further reflection.
            return isInternationalCache;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }


}

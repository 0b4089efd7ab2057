/*
 * Answers questions about the running device, mostly by reflection on platform classes: system
 * properties, a view's ViewRootImpl and its blur drawable, a hidden BuildExt flag and framework
 * integer resources. Most model checks read the product model through getFlymeModel, which caches
 * the first non-null answer, and then match it case-insensitively against fixed lists. The M2431,
 * M2521, M2531 and M2582 checks instead query ro.product.flyme.model on every call. The
 * fingerprint, international and VM-name lookups keep their first result in static fields for the
 * life of the process, and the haptic helper gates feedback on the model list.
 */
package app.device;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.reflect.ReflectInvoker;

public class DeviceUtils {
    /**
     * Read once from persist.sys.vm.name; an empty string is cached as well, so the property is
     * not queried again even when it is empty.
     */
    private static String vmNameCache;
    /**
     * Shared by both branches of getFlymeModel; it stays null while the property yields null, so
     * those calls query again.
     */
    private static String cachedModel;
    /**
     * Null means not yet computed; after the first call it holds the answer for the process
     * lifetime.
     */
    private static Boolean hbdCache;
    /**
     * A reflection failure is cached as false, so the BuildExt lookup is never retried.
     */
    private static Boolean internationalCache;
    public static int systemDensity;
    /** config_navBarInteractionMode value of gesture navigation. */
    public static final int NAV_BAR_MODE_GESTURE = 2;

    /**
     * Calls SystemProperties.get reflectively; any exception, including a missing class or method,
     * yields defaultValue instead of propagating.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            return (String) ReflectHelper.onClass("android.os.SystemProperties").call("get", key, defaultValue).get();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reflective call to View.getViewRootImpl; its result may be null, which
     * createBackgroundBlurDrawable checks before using it.
     */
    public static Object getViewRootImpl(View view) {
        return ReflectHelper.onObject(view).invoke("getViewRootImpl").get();
    }

    /**
     * The translucent-navigation flag is cleared first because setNavigationBarColor has no
     * visible effect while that flag is set.
     */
    public static void applyNavigationBarColor(Window window, int color) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setNavigationBarColor(color);
    }

    /**
     * Compare the result with NAV_BAR_MODE_GESTURE; a failed lookup returns -1, which never equals
     * 2 and so reads as non-gesture navigation.
     */
    public static int getNavBarInteractionMode(Context context) {
        return getSystemIntegerResource(context, "config_navBarInteractionMode");
    }

    public static int getSystemIntegerResource(Context context, String resourceName) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the android package has no integer of this name; that case
        // returns -1, which callers cannot tell apart from a resource whose value is -1.
        int resId = resources.getIdentifier(resourceName, "integer", "android");
        if (resId != 0) {
            return resources.getInteger(resId);
        } else {
            Log.e("ReflectUtil", "Failed to get system resource ID. Incompatible framework version?");
            return -1;
        }
    }

    /**
     * Chooses the key by SDK level, using the vendor key on Android P and later, and caches the
     * result. Exceptions from ReflectInvoker propagate, so every caller wraps it in a try block.
     * With a null default, an unset property may come back as null.
     */
    public static String getFlymeModel() throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String propertyKey = "ro.vendor.product.flyme.model";
            if (cachedModel != null) {
                return cachedModel;
            }
            return cachedModel = (String) ReflectInvoker.invokeStatic("android.os.SystemProperties", "get", new Class[]{String.class, String.class}, new Object[]{propertyKey, null});

        } else {
            String propertyKey = "ro.product.flyme.model";
            if (cachedModel != null) {
                return cachedModel;
            }
            return cachedModel = (String) ReflectInvoker.invokeStatic("android.os.SystemProperties", "get", new Class[]{String.class, String.class}, new Object[]{propertyKey, null});

        }
    }

    /**
     * Returns null when no ViewRootImpl is available; otherwise it returns the drawable from
     * ViewRootImpl.createBackgroundBlurDrawable as an Object, to be configured with the two
     * setters below.
     */
    public static Object createBackgroundBlurDrawable(View view) {
        Object viewRootImpl = getViewRootImpl(view);
        if (viewRootImpl != null) {
            return ReflectHelper.onObject(viewRootImpl).invoke("createBackgroundBlurDrawable").get();
        }
        return null;
    }

    public static void setBlurRadiusReflect(Object blurDrawable, int radius) {
        // Each Pair couples the argument with its declared parameter type, so the reflective
        // lookup targets an int parameter rather than Integer.
        ReflectHelper.onObject(blurDrawable).callWithTypes("setBlurRadius", new Pair(radius, Integer.TYPE));
    }

    public static void setViewColorReflect(Object blurDrawable, int color) {
        // Same lookup rule as setBlurRadiusReflect, with the color passed as a primitive int.
        ReflectHelper.onObject(blurDrawable).callWithTypes("setColor", new Pair(color, Integer.TYPE));
    }

    public static int getDensityDeviceStable() {
        // Reads the static DisplayMetrics.DENSITY_DEVICE_STABLE field reflectively and unboxes it
        // to int.
        return (Integer) ReflectHelper.onClass("android.util.DisplayMetrics").getField("DENSITY_DEVICE_STABLE");
    }

    public static boolean isFingerprintHbd() {
        Boolean hbd = hbdCache;
        if (hbd == null) {
            // Only the exact lowercase string true enables the flag; values such as 1 or TRUE read
            // as false.
            hbd = Boolean.valueOf("true".equals(getSystemProperty("persist.sys.fingerprint.hbd", "false")));
            hbdCache = hbd;
        }
        return hbd.booleanValue();
    }

    public static boolean isProductInternational() {
        if (internationalCache == null) {
            try {
                internationalCache = (Boolean) ReflectHelper.onClass("android.os.BuildExt").invoke("isProductInternational").get();
            } catch (Exception e) {
                internationalCache = Boolean.FALSE;
            }
        }
        return internationalCache.booleanValue();
    }

    public static boolean isVirtualMachineUser(Context context) {
        try {
            if (vmNameCache == null) {
                vmNameCache = getSystemProperty("persist.sys.vm.name", "");
            }
            // A non-empty VM name decides on its own: only cell1 returns true, so cell2, for
            // example, returns false without consulting settings.
            if (!TextUtils.isEmpty(vmNameCache)) {
                return "cell1".equals(vmNameCache);
            }
            // With no VM name, the result is true only when this system setting equals mdm; a
            // missing setting is null, counts as empty, and returns false.
            String currentUserName = Settings.System.getString(context.getContentResolver(), "mz_current_user_name");
            if (TextUtils.isEmpty(currentUserName) || !"mdm".equals(currentUserName)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isNotExcludedModel() {
        String model = ReflectHelper.onClass("android.os.SystemProperties").call("get", "ro.product.model").toString();
        // Matches the raw ro.product.model case-sensitively, so M1792L and M3X must match in upper
        // case and the others in lower case. Any other model, including an empty one, returns
        // true.
        return !TextUtils.equals(model, "m710") && !TextUtils.equals(model, "m741") && !TextUtils.equals(model, "m1792") && !TextUtils.equals(model, "M1792L") && !TextUtils.equals(model, "m1712") && !TextUtils.equals(model, "M3X") && !TextUtils.equals(model, "m88") && !TextUtils.equals(model, "m1891") && !TextUtils.equals(model, "m1813");
    }

    public static boolean isModelM2431() {
        try {
            // Reads ro.product.flyme.model directly rather than through getFlymeModel, so on
            // Android P and later it ignores the vendor key and caches nothing; the unknown
            // default never matches.
            String model = app.reflect.SystemPropertyAccessor.getSystemPropertyOrDefault("ro.product.flyme.model", "unknown");
            return "M2431".equalsIgnoreCase(model);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isFlymeSupportedModel() {
        // If getFlymeModel throws, model stays null and every equalsIgnoreCase below returns
        // false, so the method returns false.
        String model = null;
        try {
            model = getFlymeModel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This list is separate from the one in isLwFeedbackModel; adding a model here does not
        // add it there.
        return "m1872".equalsIgnoreCase(model)
                || "m1882".equalsIgnoreCase(model)
                || "m1892".equalsIgnoreCase(model)
                || "m1971".equalsIgnoreCase(model)
                || "m1981".equalsIgnoreCase(model)
                || "m1991".equalsIgnoreCase(model)
                || "m1973".equalsIgnoreCase(model)
                || "m1928".equalsIgnoreCase(model)
                || "m2091".equalsIgnoreCase(model)
                || "m2081".equalsIgnoreCase(model)
                || "m2191".equalsIgnoreCase(model)
                || "m2181".equalsIgnoreCase(model)
                || "m2192".equalsIgnoreCase(model)
                || "m2182".equalsIgnoreCase(model)
                || "m2381".equalsIgnoreCase(model)
                || "m2391".equalsIgnoreCase(model)
                || "m2392".equalsIgnoreCase(model)
                || "m2461".equalsIgnoreCase(model)
                || "m2481".equalsIgnoreCase(model)
                || "m2468".equalsIgnoreCase(model);
    }

    public static boolean isModel2081Or2091() {
        try {
            String model = getFlymeModel();
            // Unlike the single-model checks below, a failed lookup returns false without printing
            // a stack trace.
            return ("m2081".equalsIgnoreCase(model) || "m2091".equalsIgnoreCase(model));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isModel2181() {
        // Each isModelNNNN check follows the same pattern: a failed lookup leaves model null,
        // prints the stack trace, and yields false.
        String model = null;
        try {
            model = getFlymeModel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "m2181".equalsIgnoreCase(model);
    }

    public static boolean isModel2381() {
        String model = null;
        try {
            model = getFlymeModel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "m2381".equalsIgnoreCase(model);
    }

    public static boolean isModel2392() {
        String model = null;
        try {
            model = getFlymeModel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "m2392".equalsIgnoreCase(model);
    }

    public static boolean isModel2461() {
        String model = null;
        try {
            model = getFlymeModel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "m2461".equalsIgnoreCase(model);
    }

    public static boolean isModel2468() {
        String model = null;
        try {
            model = getFlymeModel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "m2468".equalsIgnoreCase(model);
    }

    public static boolean isModel2481() {
        String model = null;
        try {
            model = getFlymeModel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "m2481".equalsIgnoreCase(model);
    }

    public static boolean isModelM2521() {
        try {
            String model = app.reflect.SystemPropertyAccessor.getSystemPropertyOrDefault("ro.product.flyme.model", "unknown");
            return "M2521".equalsIgnoreCase(model);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same direct property read as isModelM2431; ShakeDetector.register uses this check to choose
     * a slower sensor rate.
     */
    public static boolean isModelM2531() {
        try {
            String model = app.reflect.SystemPropertyAccessor.getSystemPropertyOrDefault("ro.product.flyme.model", "unknown");
            return "M2531".equalsIgnoreCase(model);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isModelM2582() {
        try {
            String model = app.reflect.SystemPropertyAccessor.getSystemPropertyOrDefault("ro.product.flyme.model", "unknown");
            return "M2582".equalsIgnoreCase(model);
        } catch (Exception e) {
            return false;
        }
    }

    static public boolean isLwFeedbackModel() {
        String model = null;
        try {
            model = getFlymeModel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the model on every call, so each caller produces a log line.
        Log.d("lwFeedback"," model="+model);
        // m1891 is compared case-sensitively through TextUtils.equals, so M1891 does not match;
        // every other entry ignores case.
        return  "m1881".equalsIgnoreCase(model)|| TextUtils.equals(model, "m1891")
                || "m1871".equalsIgnoreCase(model) || "m1872".equalsIgnoreCase(model)
                || "m1882".equalsIgnoreCase(model) || "m1892".equalsIgnoreCase(model)
                || "m1971".equalsIgnoreCase(model) || "m1973".equalsIgnoreCase(model)
                || "m1928".equalsIgnoreCase(model)
                || "m2091".equalsIgnoreCase(model) || "m2081".equalsIgnoreCase(model)
                || "m2191".equalsIgnoreCase(model)
                || "m2181".equalsIgnoreCase(model)
                || "m2172".equalsIgnoreCase(model)
                || "m2192".equalsIgnoreCase(model)
                || "m2182".equalsIgnoreCase(model)
                || "m2381".equalsIgnoreCase(model)
                || "m2391".equalsIgnoreCase(model)
                || "m2392".equalsIgnoreCase(model)
                || "m2461".equalsIgnoreCase(model)
                || "m2481".equalsIgnoreCase(model)
                || "m2431".equalsIgnoreCase(model)
                || "M2431".equalsIgnoreCase(model)
                || "m2468".equalsIgnoreCase(model);
    }

    static public boolean performHapticIfSupported(View view, int feedbackConstant) {
        // The model check runs twice, once for this log and once for the decision, so each call
        // logs the model twice. The method returns true whenever the model qualifies, whatever
        // performHapticFeedback itself returns.
        Log.d("ReflectUtil", "performHapticFeedbackLw: lwFeedback=" + isLwFeedbackModel());

        if (isLwFeedbackModel()) {
            view.performHapticFeedback(feedbackConstant);
            return true;
        }
        return false;
    }
}

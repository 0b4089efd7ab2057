/*
 * Helpers for the navigation bar and system UI flags. Whether a bar exists is found by comparing
 * the display's real size with the size available to the app. Its height comes from the platform's
 * "navigation_bar_height" dimension. A cached system property separately flags emulators that
 * report no hardware keys. Other methods change window flags so content draws under the bars, and
 * show or hide them.
 */
package app.device;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;

/**
 * Google原生导航栏状态设置工具类
 */
public class SystemBarUtils {
    private static final String TAG = "SystemBarUtils";
    /**
     * Null until isEmulatorWithoutMainKeys first runs. After that the property is never read again
     * for the process.
     */
    private static Boolean emulatorCache = null;
    private static Method navIconColorMethod = null;

    static {
        try {
            // Looked up once when the class loads. If the lookup fails, only the message is logged
            // and the field stays null.
            navIconColorMethod = ReflectHelper.findClass("android.view.Window").findMethod("setNavigationBarIconColor", boolean.class);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Returns 0 only when hasNavigationBar is false. A null activity or an emulator without keys
     * always takes the resource path.
     */
    public static int getNavigationBarHeight(Activity activity) {
        if (hasNavigationBar(activity)) {
            Resources resources = activity.getResources();
            int resourceId=resources.getIdentifier("navigation_bar_height", "dimen", "android");
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static synchronized boolean isNavigationBarVisible(@NonNull WindowManager windowManager) {
        boolean show = false;
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics point = new DisplayMetrics();
        display.getRealMetrics(point);
        int heightPixels = point.heightPixels;
        int widthPixels = point.widthPixels;

        DisplayMetrics rect = new DisplayMetrics();
        display.getMetrics(rect);

        int screenHeight = rect.heightPixels;  // 屏幕高度（像素），不含虚拟功能键高度
        int screenWidth = rect.widthPixels;   // 屏幕宽度（像素），不含虚拟功能键高度

        // Real metrics include the area used by system bars, while getMetrics excludes it. For
        // example, a real height of 2340 against a usable height of 2214 gives 126 > 0, so the
        // result is true. The width test covers a bar on the side in landscape.
        if (widthPixels - screenWidth > 0 || heightPixels - screenHeight > 0) {
            //存在底部虚拟功能键
            show = true;
        }
        return show;
    }

    public static boolean hasNavigationBar(@Nullable Activity activity) {
        // For a null activity, or an emulator reporting no main keys, this returns true without
        // measuring.
        if (!isEmulatorWithoutMainKeys() && activity != null) {
            WindowManager wm = activity.getWindowManager();
            return isNavigationBarVisible(wm);
        }
        return true;
    }

    public static synchronized boolean isEmulatorWithoutMainKeys() {
        if (emulatorCache == null) {
            // Only the value "0" counts. A missing property comes back as "" and gives false.
            emulatorCache = TextUtils.equals("0",
                    DeviceUtils.getSystemProperty("qemu.hw.mainkeys", ""));
        }
        return emulatorCache;
    }

    public static boolean isAspectRatio916(@NonNull WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics point = new DisplayMetrics();
        display.getRealMetrics(point);
        int heightPixels = point.heightPixels;
        int widthPixels = point.widthPixels;

        // Compares floats exactly. 1080x1920 and 720x1280 both give 0.5625 and match, while
        // 1080x2340 does not. A zero height gives Infinity or NaN rather than an exception.
        return (float) widthPixels / heightPixels == (float) 9 / 16;
    }

    /**
     * 使窗口延伸到导航栏下方并设置导航栏颜色
     */
    public static void setTransparentNavigationBar(@NonNull Window window, @ColorInt int color) {
        // Translucent flags are cleared first because setNavigationBarColor and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS only take effect without them.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(color);
    }

    public static void setNavigationBarDarkIcons(@NonNull Window window, boolean isDark) {
        View decor = window.getDecorView();
        // Starts from the current flags so that bits not touched below are kept.
        int vis = decor.getSystemUiVisibility();
        if (!isDark) {
            vis |= 0x86; // 隐藏状态栏和导航栏
            decor.clearFocus();
            final int sdkInt = Build.VERSION.SDK_INT;
            Log.d("SystemBarutils", "setSystemUiVisibility: Build.VERSION.SDK_INT=" + sdkInt);
            // Display cutout modes exist only from API 28, so older devices skip this step.
            if (sdkInt >= 28) {
                WindowManager.LayoutParams lp = window.getAttributes();
                DisplayCutoutUtils.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                // The changed attributes must be written back to the window to take effect.
                window.setAttributes(lp);
            }
        } else {
            // Clears only these two bits and leaves every other visibility flag as it was.
            vis &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        decor.setSystemUiVisibility(vis);
    }


}

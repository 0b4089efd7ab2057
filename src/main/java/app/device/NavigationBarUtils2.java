/*
 * Colours the navigation bar and picks icon contrast to match it. On Q and later the window API
 * and the light-navigation-bar system UI flag are used directly; earlier versions go through the
 * support library's NavigationBarUtils.
 */
package app.device;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.annotation.ColorInt;

import flyme.support.v7.util.NavigationBarUtils;

public class NavigationBarUtils2 {

    /**
     * 设置底部虚拟导航栏颜色
     *
     * @param activity Activity
     * @param color    颜色
     */
    public static void setNavigationBarColor(Activity activity, @ColorInt int color) {
        // A null activity or window makes the call a no-op.
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        boolean isLight = isLightColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setNavigationBarColorAndIcons(window, color, isLight);
        } else {
            NavigationBarUtils.setNavigationBarColor(window, color);
            NavigationBarUtils.setDarkIconColor(window, isLight, true);
        }
    }

    public static void setNavigationBarColorAndIcons(Window window, @ColorInt int color, boolean isLight) {
        window.setNavigationBarColor(color);
        int flags = window.getDecorView().getSystemUiVisibility();
        // A light background sets the flag so icons draw dark; a dark one clears only that bit,
        // leaving the other visibility flags intact.
        if (isLight) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private static boolean isLightColor(@ColorInt int color) {
        int alpha = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // A colour counts as light only when alpha and all three channels exceed 200. For example,
        // 0xFFF0F0F0 is light, but 0xFFFFFFC8 is not, because its blue is exactly 200.
        return alpha > 200 && r > 200 && g > 200 && b > 200;
    }
}

// Stand-in for the Flyme support library's NavigationBarUtils (vendor AppCompat fork): the
// navigation bar's colour and icon tone on the window, through the platform calls.
package flyme.support.v7.util;

import android.view.View;
import android.view.Window;

public class NavigationBarUtils {
    public static void setNavigationBarColor(Window window, int color) {
        window.setNavigationBarColor(color);
    }

    public static void setDarkIconColor(Window window, boolean dark, boolean unused) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}

package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Lays AppCompat's dark or light overlay over a screen's theme. With force, the overlay's values
 * replace those the theme already sets; without it, only the ones the theme lacks are added.
 */
public final class ThemeContextHelper {
    private ThemeContextHelper() {
    }

    /** Changes the activity's own theme, so only views inflated afterwards take the overlay. */
    public static void apply(Activity activity, boolean force, boolean dark) {
        activity.getTheme().applyStyle(overlay(dark), force);
    }

    /** A context for inflating with the overlay; the base context's theme stays as it is. */
    public static Context createThemedContext(Context base, boolean force, boolean dark) {
        Resources.Theme theme = base.getResources().newTheme();
        theme.setTo(base.getTheme());
        theme.applyStyle(overlay(dark), force);
        return new ContextThemeWrapper(base, theme);
    }

    private static int overlay(boolean dark) {
        return dark ? androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark
                : androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light;
    }
}

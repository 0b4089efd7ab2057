/*
 * Writes the given cutout mode straight into the layout parameters without checking its value.
 */
package app.device;

import android.view.WindowManager;

public final class DisplayCutoutUtils {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}

/*
 * Reports the full physical display height in pixels and switches status bar icon contrast through
 * the R-level insets controller.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

public class WindowUtils {

    public static int getRealScreenHeight(Context context) {
        WindowManager wm = context.getSystemService(WindowManager.class);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        // getRealSize includes system decoration areas such as the navigation bar, so the height
        // can exceed the app window's.
        display.getRealSize(point);
        return point.y;
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public static void setLightStatusBar(Activity activity, boolean lightIcons) {
        // A null activity or window makes the call a no-op.
        if (activity != null && activity.getWindow() != null) {
            // Light icons clear the light status bar appearance (dark icons for a light bar); the
            // mask changes only that bit.
            activity.getWindow().getInsetsController().setSystemBarsAppearance(
                    (lightIcons ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS),
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }
}

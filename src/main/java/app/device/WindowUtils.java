package app.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

public class WindowUtils {

    /**
     * Full display height in pixels, including system bars.
     */
    public static int getRealScreenHeight(Context context) {
        WindowManager wm = context.getSystemService(WindowManager.class);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point.y;
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public static void setLightStatusBar(Activity activity, boolean light) {
        if (activity != null && activity.getWindow() != null) {
            // 8 is the light status bar appearance bit, and the mask changes only that bit.
            // Passing light as true clears it; false sets it.
            activity.getWindow().getInsetsController().setSystemBarsAppearance(
                    (light ? 0 : 8), 8);
        }
    }
}

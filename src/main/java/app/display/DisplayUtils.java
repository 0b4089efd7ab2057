/*
 * Reads screen and window sizes from the WindowManager, converts dp to pixels, and asks a
 * Configuration through reflection whether isMzWindowMode is set. The methods are static,
 * independent and share no state.
 */
package app.display;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import app.reflect.ReflectInvoker;

public class DisplayUtils {
    public static int getRealHeight(@NonNull Context context) {
        Point point = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
        return point.y;
    }

    public static Size getWindowSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // From API 30 the current window bounds are used; older releases fall back to the
        // deprecated default-display metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            int height = bounds.height();
            int width = bounds.width();
            return new Size(width, height);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        //noinspection deprecation
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return new Size(displayMetrics.widthPixels,displayMetrics.heightPixels);
    }

    public static Boolean isMzWindowMode(@NonNull Configuration configuration) {
        try {
            // A failed call lands in the catch, and any non-Boolean result, null included, falls
            // through to false, so this never returns null.
            Object invokeMethod = ReflectInvoker.invokeMethodAutoTypes(configuration, "isMzWindowMode", null);
            if (invokeMethod instanceof Boolean) {
                return (Boolean) invokeMethod;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static float dpToPx(float dp, Context context) {
        // With a display density of 3.0, 16 dp gives 48.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}

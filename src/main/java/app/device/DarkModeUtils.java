package app.device;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Whether the context's configuration is in night mode.
 */
public class DarkModeUtils {
    public static boolean isDarkMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}

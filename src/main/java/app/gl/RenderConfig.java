package app.gl;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Settings of the GL renderer. DEBUG turns on its resource logging; init sets it for debuggable
 * builds.
 */
public class RenderConfig {
    public static boolean DEBUG = false;

    public static void init(Context context) {
        DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

/*
 * Reads and writes int values in one private SharedPreferences file shared by every caller. Writes
 * use apply, so they reach memory at once and disk asynchronously.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {

    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("com.meizu.flyme.tools", Context.MODE_PRIVATE);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = getPrefs(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences preferences = getPrefs(context);
        return preferences.getInt(key, defaultValue);
    }
}

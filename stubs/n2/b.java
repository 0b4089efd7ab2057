// Stand-in for the vendor device-id helper of the usage-statistics SDK: the platform's ANDROID_ID.
package n2;

import android.content.Context;
import android.provider.Settings;

public class b {
    public static String a(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

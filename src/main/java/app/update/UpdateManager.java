package app.update;

import android.app.Activity;
import android.content.Context;

import com.meizu.update.UpdateChecker;
import com.meizu.update.UpdateInfo;

/**
 * The app's entry to the update SDK: the quiet check at start, the check the user asks for in
 * settings, and the dialog that offers a found update.
 */
public class UpdateManager {
    public static void checkUpdate(Context context, UpdateCheckCallback callback) {
        UpdateChecker.checkUpdate(context, callback::onCheckEnd);
    }

    public static void checkForUpdate(Activity activity, UpdateCheckCallback callback) {
        UpdateChecker.checkUpdate(activity, callback::onCheckEnd);
    }

    public static void showUpdateDialog(Activity activity, UpdateInfo info) {
        UpdateChecker.displayUpdateInfo(activity, info);
    }
}

// Stand-in for the vendor app-update SDK. There is no update server: the newest version on offer
// is the JVM system property "toolbox.update.newest" (unset: none newer than the installed one),
// and it is compared with the installed versionName.
package com.meizu.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import flyme.support.v7.app.AlertDialog;

public class UpdateChecker {
    public static final String NEWEST_VERSION_PROPERTY = "toolbox.update.newest";
    /** The check ran. */
    public static final int RESULT_CHECKED = 0;
    /** The installed version could not be read. */
    public static final int RESULT_FAILED = 2;

    public interface CheckListener {
        void onCheckEnd(int resultCode, UpdateInfo info);
    }

    public static void checkUpdate(Context context, CheckListener listener) {
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            listener.onCheckEnd(RESULT_FAILED, null);
            return;
        }
        UpdateInfo info = new UpdateInfo();
        String newest = System.getProperty(NEWEST_VERSION_PROPERTY);
        info.mExistsUpdate = installed != null && newest != null && compare(newest, installed) > 0;
        info.mVersionName = info.mExistsUpdate ? newest : installed;
        listener.onCheckEnd(RESULT_CHECKED, info);
    }

    /** Offers the update; there is nothing to download, so both buttons close the dialog. */
    public static void displayUpdateInfo(Activity activity, UpdateInfo info) {
        new AlertDialog.Builder(activity)
                .setTitle(info.mVersionName)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Dotted versions, part by part as numbers: "12.0.13" is after "12.0.12". */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

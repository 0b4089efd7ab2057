/*
 * Checks and requests runtime permissions for an Activity, an androidx Fragment or a platform
 * Fragment, with a rationale dialog that leads to the system permission settings. checkPermissions
 * holds the decision logic, and the two request methods pass it a callback that issues the actual
 * request. The instance flags requested and settingsOpened remember whether a request already
 * happened and whether the user left for settings, so a check without always asks the system at
 * most once per helper.
 */
package app.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.meizu.flyme.toolbox.R;

import flyme.support.v7.app.AlertDialog;

import java.util.function.Consumer;

public class PermissionHelper {

    public static final String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * These fill the rationale dialog, so set them through the chained setters before a check can
     * show it.
     */
    private String rationaleMessage;
    private String rationaleTitle;

    private AlertDialog rationaleDialog;

    /**
     * Set when the system request is issued, when the permissions are found granted, or after a
     * return from settings. Nothing here clears it, so later checks without always return false
     * without asking again.
     */
    private boolean requested = false;
    /**
     * True from a tap on the rationale's positive button until the next check without always.
     */
    private boolean settingsOpened = false;

    public static boolean hasCameraPermission(Context context) {
        return hasPermissions(context, CAMERA_PERMISSIONS);
    }

    /**
     * Returns true only if every permission is granted, so an empty array yields true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static void requestActivityPermissions(String[] permissions, int requestCode, Activity activity) {
        activity.requestPermissions(permissions, requestCode);
    }

    private static void requestFragmentPermissions(String[] permissions, int requestCode, Fragment fragment) {
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * True as soon as any one permission wants a rationale.
     */
    private static boolean shouldShowRationale(@NonNull Activity activity, String[] perms) {
        for (String perm : perms) {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
            if (rationale) {
                return true;
            }
        }
        return false;
    }

    /**
     * The positive button marks settingsOpened and opens settings; the negative one finishes the
     * activity. The dialog is kept in a field so dismissRationale can close it.
     */
    private void showRationaleDialog(Activity activity) {
        rationaleDialog = new AlertDialog.Builder(activity)
                .setTitle(rationaleTitle)
                .setMessage(rationaleMessage)
                .setPositiveButton(R.string.permission_positive_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settingsOpened = true;
                        openPermissionSettings(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    private static void openPermissionSettings(@NonNull Activity activity) {
        final Intent intent = new Intent("com.meizu.flyme.permissioncontroller.SHOW_APPSEC")
                .putExtra("style_full_lite", false)
                .putExtra("packageName", activity.getPackageName());
        // startActivity throws ActivityNotFoundException if no activity handles this action.
        activity.startActivity(intent);
    }

    public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The lambda receives the same activity back from checkPermissions and issues the request
        // with the given code.
        return checkPermissions(activity, $ -> requestActivityPermissions(permissions, requestCode, $), permissions, false);
    }

    public boolean requestPermissionsForFragment(Fragment fragment, String[] permissions, int requestCode) {
        return checkPermissions(fragment, $ -> requestFragmentPermissions(permissions, requestCode, $), permissions, false);
    }

    /**
     * Resolves the host activity from the target and returns false when there is none. Granted
     * permissions return true at once. Otherwise a rationale dialog or the request callback runs,
     * and the result is false because the grant arrives later through the permission result
     * callback.
     */
    public <T> boolean checkPermissions(T target, Consumer<T> f, String[] perms, boolean always) {
        Activity activity = null;
        if (target instanceof Fragment) {
            activity = ((Fragment) target).getActivity();

        } else if (target instanceof android.app.Fragment) {
            activity = ((android.app.Fragment) target).getActivity();

        } else if (target instanceof Activity) {
            activity = (Activity) target;
        }
        if (activity == null) {
            return false;
        }
        if (hasPermissions(activity, perms)) {
            requested = true;
            return true;
        }

        // For example, on a first call with camera denied and no rationale, requested becomes true
        // and f asks the system; a second call before the grant returns false here without asking.
        if (!always) {
            if (requested) {
                return false;
            }
            if (settingsOpened) {
                requested = true;
                settingsOpened = false;
                // The user may or may not have granted in settings, so the result is whatever the
                // check now shows, while requested blocks further automatic asks.
                return hasPermissions(activity, perms);
            }
        }

        if (shouldShowRationale(activity, perms)) {
            // 是否需要显示权限说明对话框
            showRationaleDialog(activity);
        } else {
            // 直接弹出对话框进行授权
            requested = true;
            f.accept(target);
        }
        return false;
    }

    public void dismissRationale() {
        // Only a dialog that is still showing is dismissed and released; otherwise the reference
        // is kept.
        if (rationaleDialog != null && rationaleDialog.isShowing()) {
            rationaleDialog.dismiss();
            rationaleDialog = null;
        }
    }

    public PermissionHelper setRationaleMessage(String rationaleMessage) {
        this.rationaleMessage = rationaleMessage;
        return this;
    }

    public PermissionHelper setRationaleTitle(String rationaleTitle) {
        this.rationaleTitle = rationaleTitle;
        return this;
    }
}

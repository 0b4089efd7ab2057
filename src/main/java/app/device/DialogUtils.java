/*
 * Builds two kinds of dialog: a bottom sheet with one red-tinted item that forwards its click to a
 * View listener, and a non-cancelable camera error alert whose only button closes the dialog and
 * finishes the activity.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.View;

import com.meizu.flyme.toolbox.R;

import flyme.support.v7.app.AlertDialog;
import flyme.support.v7.app.ShowAtBottomAlertDialog;

/**
 * 对话框工具类
 */
public class DialogUtils {

    /**
     * The dialog is built but not shown, so the caller decides when to call show().
     */
    public static ShowAtBottomAlertDialog createBottomDialog(Context context, CharSequence title, View.OnClickListener listener) {
        ShowAtBottomAlertDialog.Builder builder = new ShowAtBottomAlertDialog.Builder(context);
        CharSequence[] items = new CharSequence[]{title};
        // There is one tint per item, so index 0 colours the single title entry with the theme
        // red.
        ColorStateList[] tints = new ColorStateList[]{ColorStateList.valueOf(context.getResources().getColor(R.color.mz_theme_color_red))};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The listener expects a View, so the row of the clicked entry, child 0 of
                        // the list view, is passed instead of the dialog.
                        View view = ((ShowAtBottomAlertDialog) dialog).getListView().getChildAt(0);
                        listener.onClick(view);
                        break;
                    case 1:
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }

            }
        }, true, tints);
        ShowAtBottomAlertDialog dialog = builder.create();
        return dialog;
    }

    private static void dismissAndFinish(Activity activity, DialogInterface dialog, int which) {
        // The dialog is dismissed before the activity finishes, so it is not left attached to a
        // finishing window.
        dialog.dismiss();
        activity.finish();
    }

    public static AlertDialog showCameraErrorDialog(final Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.torch_camera_error_message))
                .setPositiveButton(
                        activity.getString(R.string.torch_camera_error_cancel),
                        (d, w) -> dismissAndFinish(activity, d, w)
                )
                .create();
        // Back presses and outside taps cannot close it, so the positive button is the only way
        // out, and that button always finishes the activity.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;

    }

}

// Stand-in for the Flyme support library's PermissionDialogBuilder (vendor AppCompat fork): the
// dialog that tells which permissions an app uses and why, answered by allow or deny.
package flyme.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds an AlertDialog titled with the app name. Its body shows one line per permission: the
 * matching description, or the permission string when the description is missing or empty. Allow
 * and deny both go to the listener, if one is set.
 */
public class PermissionDialogBuilder {
    public interface OnPermissionClickListener {
        /**
         * @param dialog       the dialog answered
         * @param neverAskAgain whether "don't ask again" was ticked (this stand-in has no such box)
         * @param accepted     true for allow, false for deny
         */
        void onPermissionClick(DialogInterface dialog, boolean neverAskAgain, boolean accepted);
    }

    private final Context context;
    private final int themeResId;
    private CharSequence appName = "";
    private String[] permissions = new String[0];
    private String[] descriptions = new String[0];
    private OnPermissionClickListener listener;
    private boolean dark;
    private CharSequence negativeText;

    public PermissionDialogBuilder(Context context, int themeResId) {
        this.context = context;
        this.themeResId = themeResId;
    }

    public PermissionDialogBuilder setAppName(CharSequence appName) {
        this.appName = appName;
        return this;
    }

    public PermissionDialogBuilder setPermission(String[] permissions, String[] descriptions) {
        this.permissions = permissions;
        this.descriptions = descriptions;
        return this;
    }

    public PermissionDialogBuilder setOnPermissionListener(OnPermissionClickListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionDialogBuilder setDark(boolean dark) {
        this.dark = dark;
        return this;
    }

    public PermissionDialogBuilder setCustomNegativeButtonText(CharSequence text) {
        this.negativeText = text;
        return this;
    }

    public AlertDialog create() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);
        for (int i = 0; i < permissions.length; i++) {
            TextView line = new TextView(context);
            String description = i < descriptions.length ? descriptions[i] : "";
            line.setText(description == null || description.isEmpty() ? permissions[i] : description);
            content.addView(line);
        }
        // setDark swaps in androidx's AppCompat dark alert theme and ignores the theme passed to
        // the constructor.
        int theme = dark ? androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert : themeResId;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme)
                .setTitle(appName)
                .setView(content)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> answer(d, false, true))
                .setNegativeButton(negativeText != null ? negativeText : context.getText(android.R.string.cancel),
                        (d, w) -> answer(d, false, false));
        return builder.create();
    }

    private void answer(DialogInterface dialog, boolean neverAskAgain, boolean accepted) {
        if (listener != null) {
            listener.onPermissionClick(dialog, neverAskAgain, accepted);
        }
    }
}

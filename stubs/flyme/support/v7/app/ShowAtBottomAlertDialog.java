// Stand-in for the Flyme support library's ShowAtBottomAlertDialog (vendor AppCompat fork): an
// AlertDialog at the bottom of the window whose items are a list, each row in its own tint.
package flyme.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The builder makes the plain dialog through newDialog. When items were set, it then puts a
 * centred, per-row tinted ListView in as the dialog's view, and it moves the window to the bottom.
 */
public class ShowAtBottomAlertDialog extends AlertDialog {
    private ListView listView;

    protected ShowAtBottomAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Gives null when the builder set no items, since only create fills listView.
     */
    @Override
    public ListView getListView() {
        return listView;
    }

    public static class Builder extends AlertDialog.Builder {
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemListener;
        private ColorStateList[] tints;

        public Builder(Context context) {
            super(context);
        }

        /** The items show as rows; a tap calls the listener with the row's index. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener,
                                boolean cancelable, ColorStateList[] tints) {
            this.items = items;
            this.itemListener = listener;
            this.tints = tints;
            setCancelable(cancelable);
            return this;
        }

        @Override
        protected AlertDialog newDialog() {
            return new ShowAtBottomAlertDialog(context, themeResId);
        }

        @Override
        public ShowAtBottomAlertDialog create() {
            ShowAtBottomAlertDialog dialog = (ShowAtBottomAlertDialog) super.create();
            if (items != null) {
                ListView list = new ListView(dialog.getContext());
                list.setAdapter(new ArrayAdapter<CharSequence>(dialog.getContext(),
                        android.R.layout.simple_list_item_1, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView row = (TextView) super.getView(position, convertView, parent);
                        row.setGravity(Gravity.CENTER);
                        if (tints != null && position < tints.length && tints[position] != null) {
                            row.setTextColor(tints[position]);
                        }
                        return row;
                    }
                });
                // A tap passes the row index to the listener, then dismisses the dialog whether or
                // not a listener was set.
                list.setOnItemClickListener((parent, view, position, id) -> {
                    if (itemListener != null) {
                        itemListener.onClick(dialog, position);
                    }
                    dialog.dismiss();
                });
                dialog.listView = list;
                dialog.setView(list);
            }
            if (dialog.getWindow() != null) {
                dialog.getWindow().setGravity(Gravity.BOTTOM);
            }
            return dialog;
        }
    }
}

// Stand-in for the Flyme support library's ActionBarPolicy (vendor AppCompat fork): the sizes of
// the action bar for a context. The split bar's side padding is the action bar's content inset.
package flyme.support.v7.view;

import android.content.Context;

public class ActionBarPolicy {
    private final Context context;

    private ActionBarPolicy(Context context) {
        this.context = context;
    }

    public static ActionBarPolicy get(Context context) {
        return new ActionBarPolicy(context);
    }

    /** Padding in pixels at each side of the split action bar. */
    public int getSplitActionBarPadding() {
        return context.getResources().getDimensionPixelSize(
                androidx.appcompat.R.dimen.abc_action_bar_content_inset_material);
    }
}

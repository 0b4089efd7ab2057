// Stand-in for the Flyme support library's MenuBuilder (vendor AppCompat fork): androidx's
// MenuBuilder whose callback receives the vendor MenuBuilder type.
package flyme.support.v7.view.menu;

import android.content.Context;
import android.view.MenuItem;

public class MenuBuilder extends androidx.appcompat.view.menu.MenuBuilder {

    public interface Callback {
        boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);

        void onMenuModeChange(MenuBuilder menu);
    }

    public MenuBuilder(Context context) {
        super(context);
    }

    /** A selected item and a menu mode change are passed on to the callback. */
    public void setCallback(Callback callback) {
        super.setCallback(new androidx.appcompat.view.menu.MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(androidx.appcompat.view.menu.MenuBuilder menu, MenuItem item) {
                return callback.onMenuItemSelected(MenuBuilder.this, item);
            }

            @Override
            public void onMenuModeChange(androidx.appcompat.view.menu.MenuBuilder menu) {
                callback.onMenuModeChange(MenuBuilder.this);
            }
        });
    }
}

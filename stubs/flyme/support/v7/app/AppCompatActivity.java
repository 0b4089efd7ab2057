// Stand-in for the Flyme support library's AppCompatActivity (vendor AppCompat fork): androidx's
// AppCompatActivity whose support action bar is the vendor ActionBar type, plus the vendor's
// night-mode hook.
package flyme.support.v7.app;

import androidx.annotation.Nullable;

import flyme.support.v7.widget.Toolbar;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    private ActionBar actionBar;
    private Toolbar toolbar;

    /** The vendor lets a screen choose how it follows night mode; 0 keeps the system's choice. */
    public int mzNightModeUseOf() {
        return 0;
    }

    @Override
    public void setSupportActionBar(@Nullable androidx.appcompat.widget.Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        this.toolbar = toolbar instanceof Toolbar ? (Toolbar) toolbar : null;
        actionBar = null;
    }

    @Nullable
    @Override
    public ActionBar getSupportActionBar() {
        androidx.appcompat.app.ActionBar base = super.getSupportActionBar();
        if (base == null) {
            return null;
        }
        if (actionBar == null) {
            actionBar = new ActionBar(base, toolbar);
        }
        return actionBar;
    }
}

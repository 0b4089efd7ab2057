/*
 * Hosts a RulerFragment in a screen that clears the translucent status bar flag, styles the action
 * bar with the ruler title and background, and schedules the title bar to hide shortly after
 * creation. Toolbar show and hide calls are passed on to a single registered listener so other
 * code can react to the toolbar's visibility. Touches on the content go to processToolbar. A back
 * press may first reset the action bar and navigation bar styling and hide the toolbar, then falls
 * through to the default back handling.
 */
package com.meizu.flyme.toolbox.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import com.meizu.flyme.toolbox.R;

import app.device.SystemBarUtils;

import app.theme.ThemeContextHelper;

import app.dice.RulerFragment;

/**
 * 尺子功能Activity
 * Ruler Activity
 *
 */

public class RulerActivity extends FuncBaseActivity {
    private static final String TAG = "RulerActivity";

    /**
     * Holds at most one listener; a later registration replaces the earlier one, and it is null
     * until one is added, which is why showToolbar and hideToolbar check it first.
     */
    private ToolbarVisibleChangeListener mToolbarVisibleChangeListener;

    /**
     * Built with no arguments, so it posts to the looper of the thread that creates the activity;
     * autoHideTitleBar uses it for the delayed hide.
     */
    private final Handler mAutoHideHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Clears translucency so the status bar is not drawn as a translucent overlay on the
        // content.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public String getClassName() {
        return RulerActivity.class.getName();
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        ThemeContextHelper.apply(this, true, true);
        mPageName = "page_ruler";
        setContentView(R.layout.activity_ruler);
        setTitle(R.string.ruler);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setBackgroundDrawable(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.toolbox_window_head_f11));
            this.getSupportActionBar().setTitle(R.string.ruler);
        }
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second RulerFragment in the
        // container.
        if (savedInstanceState == null) {
            Fragment fragment = new RulerFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,
                            fragment).commitAllowingStateLoss();
        }
        // Starts the 500 ms hide countdown as soon as the screen is set up.
        autoHideTitleBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected boolean setFullScreen() {
        // The result follows whether the device reports a navigation bar.
        return SystemBarUtils.hasNavigationBar(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Hiding the toolbar here also notifies the listener through the hideToolbar override;
        // outside window mode the navigation bar icons are switched to light when a navigation bar
        // exists.
        if (canProcessToolbarNavigationBar()) {
            this.getSupportActionBar().setBackgroundDrawable(
                    AppCompatResources.getDrawable(getApplicationContext(), R.drawable.toolbox_window_head_f11));
            if (!isWindowMode() && SystemBarUtils.hasNavigationBar(this))
                SystemBarUtils.setNavigationBarDarkIcons(getWindow(), false);
            hideToolbar();
        }
        super.onBackPressed();
    }

    public void addToolbarVisibleChangeListener(ToolbarVisibleChangeListener listener) {
        mToolbarVisibleChangeListener = listener;
    }

    @Override
    protected boolean handleContentTouch() {
        Log.d(TAG, "handleContentTouch: ");
        // Returning true reports the touch as handled by the activity.
        processToolbar();
        return true;
    }

    @Override
    public void showToolbar() {
        super.showToolbar();
        if (mToolbarVisibleChangeListener != null) {
            mToolbarVisibleChangeListener.onShow();
        }
    }

    @Override
    public void hideToolbar() {
        super.hideToolbar();
        if (mToolbarVisibleChangeListener != null) {
            mToolbarVisibleChangeListener.onHide();
        }
    }

    public interface ToolbarVisibleChangeListener {
        void onShow();

        void onHide();
    }

    /**
     * Each call restarts the countdown: calls at 0 ms and 300 ms leave a single pending hide at
     * 800 ms.
     */
    public void autoHideTitleBar() {
        try {
            // remove the old hide panels queue，wait for new hide panels
            mAutoHideHandler.removeCallbacks(mAutoHideControlPanels);
            // hide panels after 500 milliseconds
            mAutoHideHandler.postDelayed(mAutoHideControlPanels, 500);
        } catch (Exception e) {
            // Failures are only logged, so the title bar simply stays as it is.
            Log.e(TAG, "autoHideTitleBar, err -> " + e.getMessage());
        }
    }
}

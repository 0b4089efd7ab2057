/*
 * Shows a SettingsFragment in the base content area with the settings title and action bar
 * background, then restyles the fragment's list on resume with a 58 dp top margin, a custom
 * selector and a zero-height divider. When the user leaves the screen, it finishes itself unless
 * the fragment reports its privacy view as open.
 */
package com.meizu.flyme.toolbox.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.content.res.AppCompatResources;

import com.meizu.flyme.toolbox.R;

import app.dice.SettingsFragment;

/**
 * 设置界面
 */
public class SettingsActivity extends FuncBaseActivity {

    private SettingsFragment settingsFragment;

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        // The view may be absent from the layout, so it is checked before being told to fit system
        // windows.
        final View viewGroup = findViewById(R.id.base_content);

        if (viewGroup != null) {
            viewGroup.setFitsSystemWindows(true);
        }
        mPageName = "page_setting";
        settingsFragment = new SettingsFragment();
        // Uses the platform fragment manager; replace swaps out any fragment already in
        // base_content.
        getFragmentManager().beginTransaction().replace(R.id.base_content, settingsFragment).commit();

        setTitle(R.string.action_settings);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setBackgroundDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.toolbox_window_head_f11));
            this.getSupportActionBar().setTitle(R.string.action_settings);
        }
    }

    @Override
    public void onChildResume() {
        // Looks up the list by the id that list-based fragments use; if it is not there yet, no
        // styling is applied.
        final ListView list = findViewById(android.R.id.list);
        if (list != null) {
            // The density scales the value, e.g. at density 3.0 this gives 174 px.
            int marginTop = dpToPx(58, getApplicationContext());
            // The cast requires the list's layout params to be MarginLayoutParams.
            final ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) list.getLayoutParams();
            buttonParams.topMargin = marginTop;
            list.setSelector(getResources().getDrawable(R.drawable.mz_list_selector_background_dark));
            list.setDivider(getResources().getDrawable(R.color.settings_divider));
            // 0 dp is 0 px, so the divider drawable is set but takes no height.
            list.setDividerHeight(dpToPx(0, getApplicationContext()));
        }
    }

    /**
     * applyDimension returns a float and the cast truncates, e.g. 58 dp at density 2.625 is
     * 152.25, giving 152.
     */
    public static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    public String getClassName() {
        return SettingsActivity.class.getName();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // settingsFragment is set in onChildCreate, so that must run before this callback.
        if (settingsFragment.getPrivacyOpened()) {
            return;
        }
        finish();
    }
}

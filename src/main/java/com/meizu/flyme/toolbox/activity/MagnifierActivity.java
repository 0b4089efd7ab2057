/*
 * Shows the magnifier screen. On creation it inflates the magnifier layout, sets the title and
 * clears the status bar colour. When an action bar exists, it also shows an up indicator with the
 * toolbox back icon and gives the bar a transparent background.
 */
package com.meizu.flyme.toolbox.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.content.res.AppCompatResources;

import com.meizu.flyme.toolbox.R;

public class MagnifierActivity extends FuncBaseActivity {

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        mPageName = "page_magnifier";
        setContentView(R.layout.activity_new_magnifier);
        setTitle(R.string.magnifier);
        // The action bar can be absent, so all calls on it sit inside this check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.mz_titlebar_ic_back_toolbox);
            getSupportActionBar().setTitle(R.string.magnifier);
            getSupportActionBar().setBackgroundDrawable(AppCompatResources.getDrawable(this,
                    R.drawable.mz_dialog_background_transparent));
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public String getClassName() {
        return MagnifierActivity.class.getName();
    }
}

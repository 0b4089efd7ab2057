package com.meizu.flyme.toolbox.heart;

import android.os.Bundle;
import android.view.View;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.FuncBaseActivity;

/**
 * Notes on measuring the heart rate with the fingerprint sensor, opened from the heart screen's
 * menu.
 */
public class HeartNoteActivity extends FuncBaseActivity {

    @Override
    public String getClassName() {
        return HeartNoteActivity.class.getName();
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_heart_note);
        View content = findViewById(R.id.base_content);
        // The content starts below the toolbar, which sits below the status bar, once both are laid out.
        content.post(() -> content.setPadding(0, getToolbarAndStatusBarHeight(), 0, 0));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.heart_note_title);
        }
        mPageName = "page_heart_note";
    }
}

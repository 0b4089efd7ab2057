/*
 * A Robolectric test of the first launch. The home screen shows a consent dialog, accepting it
 * stores the toolbox_permission flag in shared preferences, and clicking the compass grid item
 * gives an intent for the compass activity.
 */
package com.meizu.flyme.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.meizu.flyme.toolbox.activity.ToolBoxActivity;
import com.meizu.flyme.toolbox.host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherAsksConsentThenAGridItemStartsItsTool() {
        ToolBoxActivity home = Launcher.home();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's result is handled through the main looper, so the looper is drained before
        // the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSharedPreferences("toolbox_shared_prefs", 0).getBoolean("toolbox_permission", false));

        Intent started = Launcher.clickGridItem(home, Launcher.COMPASS);
        assertEquals("com.meizu.flyme.toolbox.activity.CompassActivity", started.getComponent().getClassName());
    }
}

package com.meizu.flyme.toolbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.ToolBoxActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts screens the way the app does: the launcher activity from the manifest, then a grid
 * item's click, then the activity that click asked for.
 */
public final class Launcher {
    /** Grid positions, in the order ToolBoxActivity lists its tools. */
    public static final int TORCH = 0, MIRROR = 1, COMPASS = 2, LEVEL = 3, RULER = 4, MAGNIFIER = 5,
            RANDOM = 6, DECIBEL = 7, HEART = 8;

    private Launcher() {
    }

    /** Marks the first-run privacy consent as given, as accepting the consent dialog does. */
    public static void giveConsent() {
        RuntimeEnvironment.getApplication().getSharedPreferences("toolbox_shared_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("toolbox_permission", true).commit();
    }

    /** The home screen as the launcher starts it. */
    public static ToolBoxActivity home() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.getComponentName());
        return Robolectric.buildActivity(ToolBoxActivity.class, launch).setup().get();
    }

    /** Lays the grid out, clicks the item at the position and returns the intent it started. */
    public static Intent clickGridItem(ToolBoxActivity home, int position) {
        GridView grid = home.findViewById(R.id.gridView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        grid.getAdapter().getView(position, null, grid).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Starts the activity that the intent names, through its whole start, with its window attached
     * before the work that onResume posts runs, as on a device (Robolectric's setup() runs that work
     * between resume and visible, so a camera set up in onResume would find its preview without a
     * display).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).create().start().postCreate(null).visible()
                    .resume().postResume().windowFocusChanged(true).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Consent given, home started, the grid item clicked, and its screen started. */
    public static <T extends Activity> T openFromGrid(int position) {
        giveConsent();
        return open(clickGridItem(home(), position));
    }
}

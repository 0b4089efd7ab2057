/*
 * Tests the spirit level by opening LevelActivity from the home grid and feeding orientation
 * readings through LevelRulerHost. Each tilt sends one reading, then advances the main looper
 * clock, which is the clock the instrumented screen times its steps by. Results are read mostly
 * from the content descriptions the flat and upright views give a screen reader, plus the vibrator
 * shadow, the requested permission and the latest alert dialog. The cases cover the flat and
 * hanging views, angles folding back past upright, vibration on entering level, a denied camera
 * and a missing sensor.
 */
package com.meizu.flyme.toolbox.levelruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.camera.view.PreviewView;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.LevelActivity;
import com.meizu.flyme.toolbox.host.Launcher;
import com.meizu.flyme.toolbox.host.LevelRulerHost;
import com.meizu.flyme.toolbox.util.ThreadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The spirit level: angles from the orientation sensor, the upright level over the camera. */
@RunWith(RobolectricTestRunner.class)
// The screen times its steps with System.currentTimeMillis; instrumented, that is the looper clock.
@Config(qualifiers = "w360dp-h780dp-xxhdpi",
        instrumentedPackages = {"com.meizu.flyme.toolbox.activity", "com.meizu.flyme.toolbox.widget"})
public class LevelTest {

    // Permission and sensor are arranged before consent and launch, so the activity starts with
    // them in place.
    private static LevelActivity open(boolean cameraAllowed, boolean sensor) {
        if (cameraAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        if (sensor) {
            LevelRulerHost.addSensor(Sensor.TYPE_ORIENTATION);
        } else {
            LevelRulerHost.refuseSensorListeners();
        }
        Launcher.giveConsent();
        return Launcher.open(Launcher.clickGridItem(Launcher.home(), Launcher.LEVEL));
    }

    /** One reading, then the clock moves on by the given time. */
    private static void tilt(float pitch, float roll, long thenMillis) {
        LevelRulerHost.tilt(pitch, roll);
        // idleFor runs due main-looper tasks while moving the clock by thenMillis; with 0 only
        // tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMillis));
    }

    /** What the view says to a screen reader when it is touched. */
    private static String spoken(View view) {
        view.onInitializeAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER));
        return view.getContentDescription().toString();
    }

    @Test
    public void theTiltShowsItsAnglesAndUprightTheHangingLevelOverTheCamera() {
        LevelActivity level = open(true, true);
        View flat = level.findViewById(R.id.level_view);
        View upright = level.findViewById(R.id.portrait_view);
        PreviewView preview = level.findViewById(R.id.level_camera_view);

        tilt(10, -20, 20);
        // The same reading is sent twice, the second followed by 1.5 s of looper time, before the
        // flat view's description is checked.
        tilt(10, -20, 1500);
        assertEquals("Up/down10°,Left/right-20°", spoken(flat));
        assertEquals(View.GONE, upright.getVisibility());

        // Pitch 80 switches to the hanging level: flat view gone, upright view shown, camera
        // preview fully opaque, tilt spoken as 10° with roll 10.
        tilt(80, 10, 500);
        assertEquals(View.VISIBLE, upright.getVisibility());
        assertEquals(View.GONE, flat.getVisibility());
        assertEquals(1f, preview.getAlpha(), 0f);
        assertNotNull("the back camera's frame", preview.getBitmap());
        assertEquals("Hanging level,Tilt10°", spoken(upright));
    }

    @Test
    public void anglesFoldBackPastUprightAndTheHangingLevelLeansToNinety() {
        LevelActivity level = open(true, true);
        tilt(0, 0, 20);
        // Past upright the angles fold back: pitch 120 reads 60 (180 − 120), roll −150 reads −30.
        tilt(120, -150, 20);
        assertEquals("Up/down60°,Left/right-30°", spoken(level.findViewById(R.id.level_view)));
        View upright = level.findViewById(R.id.portrait_view);
        // Roll 85 is spoken as 86° and −89.5 as 90°, a positive lean whichever side the roll is
        // on.
        tilt(0, 85, 20);
        assertEquals("Hanging level,Tilt86°", spoken(upright));
        tilt(0, -89.5f, 20);
        assertEquals("Hanging level,Tilt90°", spoken(upright));
    }

    @Test
    public void itVibratesOnTheStepIntoLevelOnly() throws InterruptedException {
        open(true, true);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Sequence: (3, 2) is off level; (0.4, −0.4) rounds into level and vibrates; (0.2, 0.1)
        // stays level, no vibration; (0.6, 0) rounds out to 1°, and leaving does not vibrate; (0,
        // 0) enters again and vibrates.
        tilt(3, 2, 20);
        tilt(0.4f, -0.4f, 0);
        assertTrue(vibratedThenStop(vibrator));
        tilt(0.2f, 0.1f, 0);
        assertFalse("still level", vibratedThenStop(vibrator));
        tilt(0.6f, 0, 0);
        assertFalse("0.6° rounds to 1°", vibratedThenStop(vibrator));
        tilt(0, 0, 0);
        assertTrue(vibratedThenStop(vibrator));
    }

    private static boolean vibratedThenStop(Vibrator vibrator) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued on the worker thread; the assert fails if it has not run within
        // 5 s.
        ThreadUtils.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        boolean vibrating = shadowOf(vibrator).isVibrating();
        // Cancelling clears the shadow's vibrating flag, so the next check sees only a new
        // vibration.
        vibrator.cancel();
        return vibrating;
    }

    @Test
    public void aDeniedCameraClosesTheScreen() {
        LevelActivity level = open(false, true);
        // The camera permission was requested with code 100, and the denial is answered under the
        // same code.
        assertEquals(100, shadowOf(level).getLastRequestedPermission().requestCode);
        level.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(level.isFinishing());
    }

    @Test
    public void withoutTheOrientationSensorTheErrorDialogShows() {
        open(true, false);
        // With sensor listeners refused, the latest alert dialog carries this message.
        assertEquals("The orientation sensor is not available.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

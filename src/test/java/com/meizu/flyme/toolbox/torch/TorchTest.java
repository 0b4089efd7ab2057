/*
 * Exercises the flashlight page and its helpers under Robolectric with TorchHost's shadowed flash
 * unit: slider levels, breathing-light colours, SOS blinking and its endings, the notification
 * left by a page stopped while lit, a camera without a flash unit, TorchController's level mapping
 * and the TurntableView wheel. Torch switches happen on a worker thread, so settle idles the main
 * looper, waits for that worker, then idles again to deliver the callbacks it posted. tapLevel and
 * tap turn a target into touch events on the slider or the window, and both idle the looper before
 * returning so the assertions see the outcome.
 */
package com.meizu.flyme.toolbox.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import app.flashlight.TorchController;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.bizcore.flashlight.BreathingLightService;
import com.meizu.flyme.toolbox.bizcore.flashlight.FlashLightActivity;
import com.meizu.flyme.toolbox.bizcore.flashlight.FlashLightView;
import com.meizu.flyme.toolbox.bizcore.flashlight.SosService;
import com.meizu.flyme.toolbox.host.Launcher;
import com.meizu.flyme.toolbox.host.TorchHost;
import com.meizu.flyme.toolbox.widget.TurntableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorchHost.FlashUnit.class)
public class TorchTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void switchLevelsAndBreathingColours() throws Exception {
        TorchHost.backCameraWithFlash();
        // Opening from the grid lights the torch at full strength with no tap.
        FlashLightActivity page = Launcher.openFromGrid(Launcher.TORCH);
        settle();
        assertTrue(TorchHost.torchOn());
        assertEquals(TorchHost.MAX_STRENGTH, TorchHost.torchStrength());

        FlashLightView slider = page.findViewById(R.id.flash_light);
        tapLevel(slider, 0);
        assertFalse(TorchHost.torchOn());
        tapLevel(slider, 2);
        assertTrue(TorchHost.torchOn());
        assertEquals(2, TorchHost.torchStrength());

        // The band below level 0 switches to the breathing light: the torch goes off, the colour
        // grid shows and the SOS button is hidden.
        tapLevel(slider, -1);
        assertFalse(TorchHost.torchOn());
        GridView colours = page.findViewById(R.id.gv_container_color_picker);
        assertEquals(View.VISIBLE, colours.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.sos_btn).getVisibility());
        // Picking a swatch sends exactly one more request to the LED and leaves a session open on
        // it.
        int requests = TorchHost.led().requests.size();
        colours.getChildAt(4).findViewById(R.id.iv_breathing_light_color_view).performClick();
        assertEquals(requests + 1, TorchHost.led().requests.size());
        assertTrue(TorchHost.led().sessionOpen());

        // Each of the eight swatches, the rainbow's picture among them, shows a colour of its own.
        List<Integer> shown = new ArrayList<>();
        // Each swatch's centre pixel is compared with every earlier one; a summed red, green and
        // blue difference above 60 counts as distinct.
        for (int i = 0; i < 8; i++) {
            View swatch = colours.getChildAt(i).findViewById(R.id.iv_breathing_light_color_view);
            // Drawing views into a bitmap relies on the native graphics mode set on this test.
            Bitmap drawn = Bitmap.createBitmap(swatch.getWidth(), swatch.getHeight(), Bitmap.Config.ARGB_8888);
            swatch.draw(new Canvas(drawn));
            int colour = drawn.getPixel(swatch.getWidth() / 2, swatch.getHeight() / 2);
            for (int other : shown) {
                assertTrue("swatch " + i + " looks like another", Math.abs(Color.red(colour) - Color.red(other))
                        + Math.abs(Color.green(colour) - Color.green(other)) + Math.abs(Color.blue(colour) - Color.blue(other)) > 60);
            }
            shown.add(colour);
        }

        // Going back to a torch level relights the torch and closes the LED session.
        tapLevel(slider, 3);
        assertTrue(TorchHost.torchOn());
        assertFalse(TorchHost.led().sessionOpen());
    }

    @Test
    public void theNotificationOfAPageLeftAsItOpenedTurnsTheTorchOff() throws Exception {
        TorchHost.backCameraWithFlash();
        Launcher.giveConsent(); // as Launcher.openFromGrid, keeping the controller to leave the page
        ActivityController<FlashLightActivity> page = Robolectric.buildActivity(FlashLightActivity.class,
                Launcher.clickGridItem(Launcher.home(), Launcher.TORCH)).setup();
        settle();
        // Stopping the page while the torch is on leaves notification 7763550; sending its content
        // intent turns the torch off once the worker has settled.
        page.pause().stop();
        NotificationManager notifications = page.get().getSystemService(NotificationManager.class);
        Notification posted = shadowOf(notifications).getNotification(7763550);
        posted.contentIntent.send();
        settle();
        assertFalse(TorchHost.torchOn());
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    public void theNotificationOfAPageLeftDuringSosEndsSosAndTheTorch() throws Exception {
        TorchHost.backCameraWithFlash();
        Launcher.giveConsent();
        ActivityController<FlashLightActivity> page = Robolectric.buildActivity(FlashLightActivity.class,
                Launcher.clickGridItem(Launcher.home(), Launcher.TORCH)).setup();
        settle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        tap(page.get(), page.get().findViewById(R.id.sos_btn));
        // Drains every queued stopped-service record so that the next one read belongs to the SOS
        // ending.
        while (app.getNextStoppedService() != null) {
            // the page stops the breathing light's service each time it resumes
        }
        page.pause().stop();
        shadowOf(page.get().getSystemService(NotificationManager.class)).getNotification(7763550).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = app.getNextStoppedService();
        // A missing record maps to null, so it fails as a mismatch rather than a
        // NullPointerException.
        assertEquals(SosService.class.getName(), stopped == null ? null : stopped.getComponent().getClassName());
        assertEquals(0, Settings.Secure.getInt(page.get().getContentResolver(), "mz_sos_mode"));
        // The worker runs in real time on its own thread, so a real 1.1 s sleep comes before
        // settle and the final check.
        Thread.sleep(1100);
        settle();
        assertFalse(TorchHost.torchOn());
    }

    @Test
    public void levelsOneToThreeMapToTheFlashUnitsStrengths() {
        TorchHost.backCameraWithFlash();
        // The callback fails the test if the controller ever reports the flash unit missed.
        TorchController torch = new TorchController(RuntimeEnvironment.getApplication(), () -> fail("flash unit missed"));
        // Indexed by level: level 1 gives strength 1, level 2 half the maximum (integer division),
        // level 3 the maximum; index 0 is unused.
        int[] strengths = {0, 1, TorchHost.MAX_STRENGTH / 2, TorchHost.MAX_STRENGTH};
        for (int level = 1; level <= 3; level++) {
            torch.setLevelPercent(level);
            // The strength change reaches the flash unit through the main looper, so it is idled
            // before reading.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(torch.isFlashOn());
            assertEquals(strengths[level], TorchHost.torchStrength());
            assertEquals(level, torch.getLevel());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    public void sosBlinksWhileOnAndEndsByItsButtonTheTasksRemovalOrALevel() throws Exception {
        TorchHost.backCameraWithFlash();
        FlashLightActivity page = Launcher.openFromGrid(Launcher.TORCH);
        settle();
        View sos = page.findViewById(R.id.sos_btn);
        // The button and its label lie on the screen, below the slider.
        View sosGroup = page.findViewById(R.id.ll_container_sos);
        int[] at = new int[2];
        sosGroup.getLocationInWindow(at);
        // The group's bottom edge, its window position plus its height, must not pass the decor
        // view's height on the 360 by 780 dp screen set above.
        assertTrue(at[1] + sosGroup.getHeight() <= page.getWindow().getDecorView().getHeight());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStoppedService() != null) {
            // the page stops the breathing light's service each time it resumes
        }
        FlashLightView slider = page.findViewById(R.id.flash_light);
        // Each round starts SOS, checks that the torch blinks, ends SOS one of three ways, and
        // checks the same end state.
        for (String ending : new String[]{"button", "task removed", "level 0"}) {
            tap(page, sos);
            assertEquals(SosService.class.getName(), app.getNextStartedService().getComponent().getClassName());
            assertEquals(1, Settings.Secure.getInt(page.getContentResolver(), "mz_sos_mode"));
            int switches = 0;
            boolean was = TorchHost.torchOn();
            // Polls every 10 ms for up to 1.5 s of uptime, counting each change of the torch
            // state; three changes show it blinking rather than just switched on.
            for (long end = SystemClock.uptimeMillis() + 1500; switches < 3 && SystemClock.uptimeMillis() < end; Thread.sleep(10)) {
                if (TorchHost.torchOn() != was) {
                    was = !was;
                    switches++;
                }
            }
            assertEquals(3, switches);

            if (ending.equals("button")) {
                tap(page, sos);
            } else if (ending.equals("task removed")) {
                // Calls onTaskRemoved on a newly created SosService, as when the task is removed
                // from recents.
                Robolectric.buildService(SosService.class).create().get().onTaskRemoved(null);
            } else {
                tapLevel(slider, 0);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent stopped = app.getNextStoppedService();
            // Ending by level 0 first stops the breathing light's service, so that record is
            // checked and skipped before the SOS one.
            if (ending.equals("level 0")) {
                assertEquals(BreathingLightService.class.getName(), stopped.getComponent().getClassName());
                stopped = app.getNextStoppedService();
            }
            assertEquals(ending, SosService.class.getName(), stopped == null ? null : stopped.getComponent().getClassName());
            assertEquals(0, Settings.Secure.getInt(page.getContentResolver(), "mz_sos_mode"));
            Thread.sleep(1100);
            settle();
            assertFalse(TorchHost.torchOn());
        }
    }

    @Test
    public void withoutAFlashUnitTheCameraErrorDialogEndsThePage() {
        TorchHost.backCameraWithoutFlash();
        FlashLightActivity page = Launcher.openFromGrid(Launcher.TORCH);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertFalse(TorchHost.torchOn());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button finishes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void theLevelWheelDrawsAnyListOrCountAndNotifiesOnTheUiThread() {
        // A bare Activity hosts the wheel at 600 by 400 so it has a size before drawing.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TurntableView wheel = new TurntableView(host);
        List<String> notified = new ArrayList<>();
        wheel.setOnSelectChangeListener(index -> notified.add(index
                + (Looper.myLooper() == Looper.getMainLooper() ? " on the UI thread" : " elsewhere")));
        host.setContentView(wheel, new ViewGroup.LayoutParams(600, 400));
        shadowOf(Looper.getMainLooper()).idle();
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        // Five levels over three labels: the last two show their numbers.
        wheel.setData(List.of("1", "2", "3"));
        wheel.setData(5);
        wheel.draw(canvas);
        // An empty list keeps the five levels.
        wheel.setSelect(4);
        // setSelect(4) fits the five levels; the empty list leaves them as they are.
        wheel.setData(List.of());
        wheel.draw(canvas);
        // Back to three levels, level 4 wraps round to 1.
        wheel.setData(List.of("1", "2", "3"));
        wheel.draw(canvas);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the wrap from 4 to 1 produced a notification, setSelect(4) itself added none, and
        // it arrived on the main looper once idled.
        assertEquals(List.of("1 on the UI thread"), notified);
        assertEquals(1, wheel.getSelect());
    }

    /** A tap on the level's band of the slider (its layout: levels 53dp apart around a 154dp button). */
    static void tapLevel(FlashLightView slider, int level) throws InterruptedException {
        float dp = slider.getResources().getDisplayMetrics().density;
        float centre = slider.getHeight() * 2 / 3f, half = 77 * dp, step = 53 * dp;
        // Bands are measured from two thirds of the view's height: level 1 lies 50.5 dp above that
        // point, level 2 103.5 dp and level 3 156.5 dp above it; level 0 lies 103.5 dp below it
        // and level -1 156.5 dp below.
        float y = level <= 0 ? centre + half + step * (-level + 0.5f) : centre - half - step * (level - 1.5f);
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider.getWidth() / 2f, y, 0));
        // Advances the looper clock 400 ms so work the tap delayed runs before settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
    }

    /** A finger on the view's centre, through the window. */
    static void tap(FlashLightActivity page, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the view's centre, sent to the decor view so the touch is routed
        // through the hierarchy like a real finger.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        page.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The worker's torch switches done and the torch callbacks delivered. */
    static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Blocks until the worker's pending torch switches are done; the idle after it delivers
        // the callbacks they posted.
        TorchHost.awaitWorker();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

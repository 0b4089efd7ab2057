package com.meizu.flyme.toolbox.levelruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.RulerActivity;
import com.meizu.flyme.toolbox.host.Launcher;
import com.meizu.flyme.toolbox.host.LevelRulerHost;
import com.meizu.flyme.toolbox.widget.AngleRulerView;
import com.meizu.flyme.toolbox.widget.RulerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dice.AngleRulerFragment;
import app.dice.RulerFragment;

/** The true-scale ruler with its add/clear panel, and the protractor its menu opens. */
@RunWith(RobolectricTestRunner.class)
// 1080 px wide. The protractor drops clicks within 300 ms by System.currentTimeMillis, which
// instrumented is the looper clock.
@Config(qualifiers = "w360dp-h780dp-xxhdpi", instrumentedPackages = "app.dice")
public class RulerTest {

    @After
    public void forgetModel() {
        LevelRulerHost.setModel(null);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws the view once, as the screen would. */
    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(View view, float x, float y, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
        draw(view);
    }

    /** The ruler's reading (cm and inches) after its cursor was dragged 155 px down. */
    private static String readingAfterDrag(RulerView ruler) {
        drag(ruler, ruler.getWidth() / 2f, 900, ruler.getWidth() / 2f, 900 + 155);
        return ruler.getContentDescription().toString();
    }

    @Test
    public void theRulerMeasuresAddsAndClearsAndItsMenuOpensTheProtractor() {
        LevelRulerHost.setModel("m2191");
        LevelRulerHost.addSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RulerActivity activity = Launcher.openFromGrid(Launcher.RULER);
        // Turned on its side, the panel's buttons turn with it.
        LevelRulerHost.feed(Sensor.TYPE_ACCELEROMETER, 9.8f, 0f, 0f);
        assertEquals(90f, activity.findViewById(R.id.add).getRotation(), 0f);

        RulerView ruler = activity.findViewById(R.id.rulerView);
        draw(ruler);
        assertEquals("5.20 cm 2.05 in", ruler.getContentDescription().toString());
        // m2191 at 1080 px: 393.85 ppi, 155.06 px to the cm.
        assertEquals("6.20 cm 2.44 in", readingAfterDrag(ruler));

        activity.findViewById(R.id.add).performClick();
        idle(500);
        draw(ruler);
        assertEquals("12.40 cm 4.88 in", ruler.getContentDescription().toString());
        activity.findViewById(R.id.clear).performClick();
        idle(500);
        draw(ruler);
        assertEquals("5.20 cm 2.05 in", ruler.getContentDescription().toString());

        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_angle, 0);
        idle(100);
        assertTrue(current(activity) instanceof AngleRulerFragment);
        AngleRulerView dial = activity.findViewById(R.id.dashboardView);
        int h = dial.getHeight();
        // The start cursor's knob at 45°, 3/5 of the radius out; dragged to 90°, 135 - 90 = 45.
        drag(dial, 80 + (float) (0.6 * h / 2 * Math.sin(Math.PI / 4)), h / 2f - (float) (0.6 * h / 2 * Math.cos(Math.PI / 4)),
                80 + 300, h / 2f);
        assertEquals("45.0°", ((TextView) activity.findViewById(R.id.degreeText)).getText().toString());

        // The camera shows through, then the lock freezes its frame.
        ImageView overlay = activity.findViewById(R.id.overlay);
        activity.findViewById(R.id.startPreview).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lockPreview).getVisibility());
        idle(400);
        activity.findViewById(R.id.lockPreview).performClick();
        assertNotNull("frozen frame", overlay.getDrawable());

        activity.onBackPressed();
        idle(100);
        assertTrue(current(activity) instanceof RulerFragment);
    }

    private static Fragment current(RulerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static RulerView rulerOnScreen(String model) {
        LevelRulerHost.setModel(model);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RulerView ruler = new RulerView(activity, null);
        ruler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        ruler.layout(0, 0, 1080, 2000);
        return ruler;
    }

    @Test
    public void theScaleComesFromTheModelsPpiEntryElseTheDefault() {
        // 155 px: 511.46 ppi (m2481) 0.77 cm, 400.53 ppi (unknown model) 0.98 cm.
        assertEquals("5.97 cm 2.35 in", readingAfterDrag(rulerOnScreen("m2481")));
        assertEquals("6.18 cm 2.43 in", readingAfterDrag(rulerOnScreen(null)));
    }

    @Test
    public void aCursorDraggedPastTheEndComesBackWithTheNextDrag() {
        RulerView ruler = rulerOnScreen(null);
        float x = ruler.getWidth() / 2f;
        drag(ruler, x, 900, x, 900 + 20000);
        String end = ruler.getContentDescription().toString();
        drag(ruler, x, 1055, x, 900);
        // 155 px up at the default 400.53 ppi: 0.98 cm less.
        assertEquals(Float.parseFloat(end.split(" ")[0]) - 0.98f,
                Float.parseFloat(ruler.getContentDescription().toString().split(" ")[0]), 0.015f);
    }

    @Test
    public void theInchScaleNumbersWholeInches() {
        RulerView ruler = rulerOnScreen("m2191");
        // Each label is drawn at the origin after a translate to its tick.
        List<String> labels = new ArrayList<>();
        float[] at = new float[2];
        ruler.draw(new Canvas(Bitmap.createBitmap(1080, 2000, Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float dx, float dy) {
                at[0] = dx;
                at[1] = dy;
                super.translate(dx, dy);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (at[0] < 540) {  // the inch scale runs along the left edge
                    labels.add(text + " at " + Math.round(at[1]));
                }
                super.drawText(text, x, y, paint);
            }
        });
        // m2191 at 1080 px: 393.85 px to the inch, from y = 10.
        assertEquals("in at 10", labels.get(0));
        assertEquals("1 at 404", labels.get(1));
        assertEquals("2 at 798", labels.get(2));
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xhdpi")
    public void aWidthScaledEntryFollowsTheDisplaysDensity() {
        // m2191 at 720 px wide: 720 * 393.85 / 1080 = 262.57 ppi, so 155 px are 1.50 cm.
        assertEquals("6.70 cm 2.64 in", readingAfterDrag(rulerOnScreen("m2191")));
    }

    @Test
    public void theProtractorMeasuresTheAngleBetweenItsCursorsFromTheCentre() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AngleRulerView dial = new AngleRulerView(activity, null);
        dial.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        dial.layout(0, 0, 1080, 1600);
        float[] angle = new float[1];
        dial.setOnAngleChangedListener(a -> angle[0] = a);
        assertEquals("the cursors start at 45° and 135°", 90f, angle[0], 0f);

        // The end cursor's knob at 135°, 480 px out from the centre (80, 800); dragged to 170°.
        float knobX = 80 + (float) (480 * Math.sin(3 * Math.PI / 4));
        float knobY = 800 - (float) (480 * Math.cos(3 * Math.PI / 4));
        float toX = 80 + (float) (400 * Math.sin(Math.toRadians(170)));
        float toY = 800 - (float) (400 * Math.cos(Math.toRadians(170)));
        touch(dial, MotionEvent.ACTION_DOWN, knobX, knobY);
        touch(dial, MotionEvent.ACTION_MOVE, toX, toY);
        draw(dial);
        assertEquals(125f, angle[0], 0.5f);
        // Left of the centre the angle would mirror the right side: the cursor stays.
        touch(dial, MotionEvent.ACTION_MOVE, 0, 400);
        touch(dial, MotionEvent.ACTION_UP, 0, 400);
        draw(dial);
        assertEquals(125f, angle[0], 0.5f);

        // A touch on neither knob moves nothing.
        long now = SystemClock.uptimeMillis();
        assertFalse(dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 900, 100, 0)));
        // After that miss the knob, now at 170°, is still picked up: dragged back to 150°.
        touch(dial, MotionEvent.ACTION_DOWN, 80 + (float) (480 * Math.sin(Math.toRadians(170))),
                800 - (float) (480 * Math.cos(Math.toRadians(170))));
        touch(dial, MotionEvent.ACTION_MOVE, 80 + (float) (400 * Math.sin(Math.toRadians(150))),
                800 - (float) (400 * Math.cos(Math.toRadians(150))));
        draw(dial);
        assertEquals(105f, angle[0], 0.5f);
    }
}

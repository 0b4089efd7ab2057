/*
 * Robolectric tests of the heart-rate screen. HeartHost switches the fingerprint heart-beat
 * feature on or off and registers a fingerprint service. The service's callback delivers rates,
 * which the activity shows in its rate text, progress circle and result layout. A hand-written
 * service stub lets one test push readings directly. Other tests cover the payload record parser
 * and the pedometer grid item.
 */
package com.meizu.flyme.toolbox.heart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.host.HeartHost;
import com.meizu.flyme.toolbox.host.Launcher;
import com.ralmetro.fingerprint.service.IRalmetroFingerprintCallback;
import com.ralmetro.fingerprint.service.IRalmetroFingerprintInterface;
import com.ralmetro.fingerprint.service.StandInFingerprintService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;

import parser.PayloadParser;

@RunWith(RobolectricTestRunner.class)
public class HeartTest {
    /**
     * The pedometer item sits right after the heart item in the grid, so its index is HEART + 1.
     */
    private static final int STEP = Launcher.HEART + 1;

    @After
    public void tearDown() {
        // Resetting the feature flag keeps one test's setting from reaching the next.
        HeartHost.setFingerprintHbd(false);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws one frame and tells whether the view asked for the next one. */
    private static boolean asksNextFrame(View view) {
        // Clearing first makes wasInvalidated report only an invalidate made during this one draw.
        shadowOf(view).clearWasInvalidated();
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        return shadowOf(view).wasInvalidated();
    }

    @Test
    public void heartItemMeasuresTheRateTheSensorSendsAndItsMenuOpensTheNotes() {
        HeartHost.setFingerprintHbd(true);
        // The four intervals, 800, 820, 780 and 800, sum to 3200 ms, which the rate asserted below
        // depends on.
        HeartHost.registerFingerprintService(new StandInFingerprintService(800, 820, 780, 800));
        HeartActivity heart = Launcher.openFromGrid(Launcher.HEART);

        // At 800 ms the measurement is running: the hint shows the testing text and the heart
        // keeps asking for frames.
        idleFor(800);
        assertEquals(heart.getString(R.string.heart_testing), heart.hintText.getText().toString());
        assertEquals(View.VISIBLE, heart.heartView.getVisibility());
        assertTrue(asksNextFrame(heart.heartView));

        // Another 2400 ms brings the total to 3200 ms, the end of the four intervals.
        idleFor(2400);
        // 4 beats in 3200 ms: 75 per minute
        assertEquals("75", heart.rateText.getText().toString());
        assertEquals(75, heart.resultCircle.getProgress());
        assertEquals(View.VISIBLE, heart.resultLayout.getVisibility());
        assertEquals(View.GONE, heart.heartView.getVisibility());
        // Once the heart is hidden, drawing it no longer schedules a frame, so its animation ends
        // with the result.
        assertFalse(asksNextFrame(heart.heartView));

        shadowOf(heart).clickMenuItem(R.id.hear_noti);
        Intent notes = shadowOf(heart).getNextStartedActivity();
        assertEquals(HeartNoteActivity.class.getName(), notes.getComponent().getClassName());
        Launcher.open(notes);
    }

    @Test
    public void withoutTheServiceNoMeasurementStarts() {
        HeartHost.setFingerprintHbd(true);
        HeartHost.removeFingerprintService();
        HeartActivity heart = Launcher.openFromGrid(Launcher.HEART);
        // Five seconds pass with no service to measure, and the hint stays on the press-finger
        // text.
        idleFor(5000);

        assertTrue(ShadowLog.getLogsForTag("RalmetroFingerprintManager").stream()
                .anyMatch(log -> log.msg.equals("startHbd null interface com.ralmetro.FingerprintService")));
        assertEquals(heart.getString(R.string.hint_press_finger), heart.hintText.getText().toString());
        assertEquals(View.GONE, heart.resultLayout.getVisibility());
    }

    @Test
    public void onlyTheFirstNonZeroRateOfAMeasurementShowsAndTheGaugeStopsAt120() throws Exception {
        HeartHost.setFingerprintHbd(true);
        // A one-element array lets the anonymous stub hand out the callback it receives.
        IRalmetroFingerprintCallback[] sensor = new IRalmetroFingerprintCallback[1];
        HeartHost.registerFingerprintService(new IRalmetroFingerprintInterface.Stub() {
            @Override
            public void initCallback(IRalmetroFingerprintCallback callback, String opPackageName) {
                sensor[0] = callback;
            }

            @Override
            public void startHbd(String opPackageName) {
            }

            @Override
            public void stopHbd(String opPackageName) {
            }
        });
        HeartActivity heart = Launcher.openFromGrid(Launcher.HEART);

        // A rate of 0 is not a result, so the result layout stays hidden.
        sensor[0].onHbdData(0, 2, new int[0]);
        idleFor(0);
        assertEquals(View.GONE, heart.resultLayout.getVisibility());

        sensor[0].onHbdData(130, 2, new int[0]);
        // The second nonzero rate in the same measurement is ignored, so 130 stays shown.
        sensor[0].onHbdData(75, 2, new int[0]);
        idleFor(0);
        assertEquals("130", heart.rateText.getText().toString());
        // The circle stops at 120 even though the text shows 130.
        assertEquals(120, heart.resultCircle.getProgress());

        // A reading with 1 as its second value starts a new measurement, so the next nonzero rate,
        // 75, is shown.
        sensor[0].onHbdData(0, 1, new int[0]);
        sensor[0].onHbdData(75, 2, new int[0]);
        idleFor(0);
        assertEquals("75", heart.rateText.getText().toString());
    }

    @Test
    public void payloadRecordsParseToIntegersOrBytesUntilOneIsCutShort() {
        // Each record is a type byte, a little-endian 16-bit length, then that many value bytes.
        // For example, 0x10, 0x27, 0, 0 read little-endian is 0x2710 = 10000.
        HashMap<Integer, Object> records = PayloadParser.parse(new byte[]{
                1, 1, 0, 72,
                2, 4, 0, 0x10, 0x27, 0, 0,
                3, 3, 0, 9, 8, 7,
                4, 5, 0, 1});
        assertEquals(72, records.get(1));
        assertEquals(10000, records.get(2));
        assertArrayEquals(new byte[]{9, 8, 7}, (byte[]) records.get(3));
        // Record 4 claims 5 value bytes but only 1 remains, so it is dropped.
        assertFalse(records.containsKey(4));
    }

    @Test
    public void stepsItemOpensThePedometerByItsAction() {
        HeartHost.setFingerprintHbd(true);
        HeartHost.installPedometer();
        Launcher.giveConsent();

        Intent steps = Launcher.clickGridItem(Launcher.home(), STEP);
        // The pedometer is started by an action string, not by a component class.
        assertEquals("com.meizu.net.pedometer.action_main_page", steps.getAction());
    }
}

/*
 * Robolectric tests of the decibel meter. DecibelHost's recorder shadow returns a chosen amplitude
 * on each read and counts the reads. The meter is opened from the home grid. The shown reading
 * comes from the gauge's content description, and the range from the min and max texts. Readings
 * arrive from a recorder thread, so open waits for the max text to leave its placeholder before
 * anything is asserted.
 */
package com.meizu.flyme.toolbox.decibel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.DecibelActivity;
import com.meizu.flyme.toolbox.activity.DecibelLevelActivity;
import com.meizu.flyme.toolbox.host.DecibelHost;
import com.meizu.flyme.toolbox.host.Launcher;
import com.meizu.flyme.toolbox.host.Waits;
import com.meizu.flyme.toolbox.widget.DecibelView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecibelHost.Recorder.class)
public class DecibelTest {
    /**
     * Set by open, or directly by a test. text, shown and after all read from it.
     */
    private DecibelActivity meter;

    /** Opens the meter from the grid with the microphone hearing amplitude, and waits for its first reading. */
    private void open(int amplitude) {
        DecibelHost.grantMicrophone();
        DecibelHost.hear(amplitude);
        meter = Launcher.openFromGrid(Launcher.DECIBEL);
        // Waits.until is used instead of idling the looper because the first reading comes from
        // another thread.
        assertTrue(Waits.until(() -> !text(R.id.decibel_max).equals("--")));
    }

    private String text(int id) {
        return ((TextView) meter.findViewById(id)).getText().toString();
    }

    /** The reading the gauge draws (it describes itself as it draws). */
    private String shown() {
        DecibelView gauge = meter.findViewById(R.id.decibel_view);
        // The gauge is drawn at its own laid-out size, because its description is updated only
        // while it draws.
        gauge.draw(new Canvas(Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888)));
        return gauge.getContentDescription().toString();
    }

    /** What the meter shows a while after the microphone hears amplitude. */
    private String after(int amplitude) {
        DecibelHost.hear(amplitude);
        // 800 ms of looper time spans two 400 ms reading periods, so the new amplitude has been
        // read before the values are taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return shown() + " " + text(R.id.decibel_min) + "-" + text(R.id.decibel_max);
    }

    @Test
    public void measuresTheMicrophoneAndTheValueOpensTheNoiseTable() {
        open(1000);
        // 20 × log10(1000) = 60, and a single reading sets both the min and the max.
        assertEquals("60 dB", shown());
        assertEquals("60", text(R.id.decibel_min));
        assertEquals("60", text(R.id.decibel_max));

        meter.findViewById(R.id.decibel).performClick();
        Intent table = shadowOf(meter).getNextStartedActivity();
        assertEquals(DecibelLevelActivity.class.getName(), table.getComponent().getClassName());
        DecibelLevelActivity levels = Launcher.open(table);
        RecyclerView rows = levels.findViewById(R.id.decibel_standard_recyclerview);
        assertEquals(8, rows.getAdapter().getItemCount());
        TextView first = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.standard_value);
        assertEquals(levels.getString(R.string.zero_twenty_value), first.getText().toString());
        int[] row = new int[2], bar = new int[2];
        rows.getChildAt(0).getLocationInWindow(row);
        levels.getToolbar().getLocationInWindow(bar);
        assertTrue("the first row starts below the toolbar", row[1] >= bar[1] + levels.getToolbar().getHeight());
    }

    @Test
    public void decibelsAreTwentyTimesTheLogOfTheAmplitudeRoundedAndOneOrLessIsSkipped() {
        open(2);
        // 20 × log10(2) ≈ 6.02, which rounds to 6.
        assertEquals("6 dB", shown());
        // An amplitude of 1 would give 0 dB. It is skipped, so the gauge and both ends of the
        // range stay at 6.
        assertEquals("6 dB 6-6", after(1));
        // 32767, the largest 16-bit sample, gives 20 × log10(32767) ≈ 90.3, which rounds to 90 and
        // raises only the max.
        assertEquals("90 dB 6-90", after(32767));
    }

    @Test
    public void minAndMaxStartAtTheFirstReadingThenFollowTheReadings() {
        open(1000);
        assertEquals("60 dB 60-60", after(1000));
        // 100 gives 40 dB, which lowers the min while the max stays at the first reading's 60.
        assertEquals("40 dB 40-60", after(100));
        assertEquals("80 dB 40-80", after(10000));
    }

    @Test
    public void afterAPauseAndResumeTheMeterStillReadsOnceEvery400Ms() throws InterruptedException {
        DecibelHost.grantMicrophone();
        DecibelHost.hear(1000);
        Launcher.giveConsent();
        ActivityController<DecibelActivity> screen = Robolectric.buildActivity(DecibelActivity.class,
                Launcher.clickGridItem(Launcher.home(), Launcher.DECIBEL)).setup();
        meter = screen.get();
        assertTrue(Waits.until(() -> !text(R.id.decibel_max).equals("--")));
        screen.pause().resume();
        Thread.sleep(300);  // the recorder thread starts the new recorder well within the 400 ms
        // The counter is reset after the resume, so only the reads in the next 4000 ms count: 4000
        // / 400 = 10, one loop of reads at 400 ms.
        DecibelHost.Recorder.reads = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(10, DecibelHost.Recorder.reads);
    }

    @Test
    public void withoutTheMicrophoneItAsksAndADenialClosesTheMeter() {
        meter = Launcher.openFromGrid(Launcher.DECIBEL);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(meter).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is passed back with request code 100, and the meter is expected to finish.
        meter.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(meter.isFinishing());
    }
}

/*
 * Robolectric tests of the compass screen. CompassHost supplies sensor readings, locations and a
 * local weather server, and each test reads the texts the screen shows. Altitude needs both a
 * pressure reading and the sea-level pressure from the server. The request for that pressure is
 * answered on another thread, so awaitLog polls the log in real time and then drains the main
 * looper.
 */
package com.meizu.flyme.toolbox.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.CompassActivity;
import com.meizu.flyme.toolbox.host.CompassHost;
import com.meizu.flyme.toolbox.host.Launcher;
import com.meizu.flyme.toolbox.widget.Compass;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.time.Duration;

import app.device.DimensionUtils;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The compass screen as started from the home grid. The activity package is instrumented so that
 * its clock (the one-second altitude throttle, the calibration gaps) follows Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.meizu.flyme.toolbox.activity")
public class CompassTest {
    /**
     * The server a test started, if any. stopWeather stops it after each test.
     */
    private HttpServer weather;

    @After
    public void stopWeather() {
        if (weather != null) weather.stop(0);
        // One test points this property at a port with nothing listening. Clearing it keeps later
        // tests from reaching that address.
        System.clearProperty("weather.service.url");
    }

    @Test
    public void headingPressureAndCoordinatesFollowTheSensorsAndAltitudeUsesTheServersPressure() throws Exception {
        weather = CompassHost.startWeather(0);
        CompassActivity compass = open();
        // The coordinates keep their own size below the pressure panel, whose height the start sets.
        ViewGroup.LayoutParams coordinates = compass.findViewById(R.id.coordinates_layout).getLayoutParams();
        assertNotSame(compass.findViewById(R.id.compass_pressure_layout).getLayoutParams(), coordinates);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, coordinates.height);
        // 90.5 and 200.5 show as 90 and 200, so a half degree is never rounded up.
        assertEquals("0°" + compass.getString(R.string.direction_due_north), heading(compass, 0.4f));
        assertEquals("90°East", heading(compass, 90.5f));
        assertEquals("200°Southwest", heading(compass, 200.5f));

        CompassHost.feed(Sensor.TYPE_PRESSURE, 900f);
        assertEquals("900hPa", text(compass, R.id.pressure_value));
        // A reading alone gives no altitude while the server's sea-level pressure is still
        // unknown.
        assertEquals("--", text(compass, R.id.altitude_value));

        idle(1001);  // no pressure reading for a second: the server's reply itself shows the altitude
        CompassHost.moveTo(39.75, 116.25);
        idle(0);
        // Decimal degrees are shown as degrees, minutes and seconds: 39.75 is 39°45'0", and 116.25
        // is 116°15'0".
        assertEquals("North latitude", text(compass, R.id.latitude_text));
        assertEquals("39°45'0\"", text(compass, R.id.latitude_value));
        assertEquals("East longitude", text(compass, R.id.longitude_text));
        assertEquals("116°15'0\"", text(compass, R.id.longitude_value));
        awaitLog("Mz_net_slp = 1021.29");  // the reading nearest to 39.75, 116.25 is Beijing's
        // A short real-time wait, then a second drain, so anything the reply posts after its log
        // has also run.
        Thread.sleep(300);
        idle(0);
        assertEquals("1053.9 m", text(compass, R.id.altitude_value));
        // A good reply is no failure, and no second request follows it.
        CompassHost.moveTo(39.76, 116.25);
        idle(0);
        Thread.sleep(300);
        // A single reply log after a second location shows that the fetched pressure is kept and
        // not requested again.
        assertEquals(1, ShadowLog.getLogsForTag("CompassActivity").stream().filter(l -> l.msg.startsWith("Mz_net_slp")).count());
    }

    @Test
    public void altitudeTakesTheRawReadingAtMostOnceASecond() throws Exception {
        weather = CompassHost.startWeather(0);
        CompassActivity compass = open();
        CompassHost.moveTo(39.75, 116.25);
        idle(0);
        awaitLog("Mz_net_slp = 1021.29");
        // The pressure shown is clamped to 307..1100 hPa, the altitude uses the reading itself.
        assertEquals("-1012.6 m", altitudeAt(compass, 1150f));
        assertEquals("1100hPa", text(compass, R.id.pressure_value));
        CompassHost.feed(Sensor.TYPE_PRESSURE, 900f);
        assertEquals("900hPa", text(compass, R.id.pressure_value));
        // This 900 hPa reading comes without altitudeAt's one-second gap, so the altitude keeps
        // the value computed from 1150.
        assertEquals("-1012.6 m", text(compass, R.id.altitude_value));
    }

    @Test
    public void withTheServerDownAltitudeStaysUnknownAndTheNextLocationAsksAgain() throws Exception {
        int port;
        // Binding port 0 and then closing the socket gives a free port with nothing listening, so
        // the request fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("weather.service.url", "http://localhost:" + port);
        CompassActivity compass = open();
        CompassHost.moveTo(39.75, 116.25);
        idle(0);
        awaitLog("Mz_net_slp request failed");
        // Without the sea-level pressure, even a fresh reading leaves the altitude as its
        // placeholder.
        assertEquals("--", altitudeAt(compass, 900f));

        // The server starts on the port the property already names, so the next location change
        // reaches it.
        weather = CompassHost.startWeather(port);
        CompassHost.moveTo(39.76, 116.25);
        idle(0);
        awaitLog("Mz_net_slp = 1021.29");
        assertEquals("1053.9 m", altitudeAt(compass, 900f));
    }

    @Test
    public void requestSignatureIsTheHexMd5OfBizIdTimestampAndKey() {
        // The expected value is 32 lowercase hex characters, and the three parts are joined with
        // no separator.
        assertEquals("94f6438b8d2f6bfcc7faee6afab10677", DimensionUtils.signer.sign("YOUR_BIZ_ID1700000000000YOUR_APP_KEY"));
    }

    @Test
    public void afterAShakeAPoorAccuracyBringsTheCalibrationAnimationUntilAccuracyRecovers() {
        CompassActivity compass = open();
        View prompt = compass.findViewById(R.id.compass_calibrate_container);
        // An acceleration of 25 on the z axis is taken as the shake that starts the first
        // calibration.
        CompassHost.feed(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 25f);
        idle(3001);
        // The first calibration ends here; from now on accuracy is checked every 30 s.
        CompassHost.feed(Sensor.TYPE_ORIENTATION, 10f);
        CompassHost.accuracy(Sensor.TYPE_ORIENTATION, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        // Thirty seconds of looper time reach the next periodic accuracy check, and that check
        // sees the low accuracy.
        idle(30000);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(View.INVISIBLE, compass.findViewById(R.id.compass).getVisibility());
        // The cast needs the calibration view to hold an animated GIF drawable, not a plain image.
        GifDrawable animation = (GifDrawable) ((GifImageView) compass.findViewById(R.id.compass_calibrate)).getDrawable();
        assertEquals(2, animation.getNumberOfFrames());
        assertTrue(animation.isPlaying());

        CompassHost.accuracy(Sensor.TYPE_ORIENTATION, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // Once the accuracy is high and the gap has passed, one orientation reading brings the
        // dial back and hides the prompt.
        idle(3001);
        CompassHost.feed(Sensor.TYPE_ORIENTATION, 10f);
        assertEquals(View.INVISIBLE, prompt.getVisibility());
        assertEquals(View.VISIBLE, compass.findViewById(R.id.compass).getVisibility());
    }

    private static CompassActivity open() {
        // Clearing the log keeps awaitLog and the reply count from seeing entries left by an
        // earlier test.
        ShadowLog.clear();
        CompassHost.install();
        return Launcher.openFromGrid(Launcher.COMPASS);
    }

    /** The dial turned towards the azimuth, as the screen reader reads it once drawing pauses. */
    private static String heading(CompassActivity compass, float azimuth) {
        // Eighty equal readings give the dial's shown angle enough steps to reach the azimuth.
        for (int i = 0; i < 80; i++) {
            CompassHost.feed(Sensor.TYPE_ORIENTATION, azimuth);
        }
        Compass dial = compass.findViewById(R.id.compass);
        dial.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Half a second of looper time passes the pause after drawing, so the description can
        // update.
        idle(500);
        return dial.getContentDescription().toString();
    }

    /** A pressure reading a second after the last, and the altitude it shows. */
    private static String altitudeAt(CompassActivity compass, float hPa) {
        // The 1001 ms gap carries the reading past the one-second throttle, so the altitude uses
        // it.
        idle(1001);
        CompassHost.feed(Sensor.TYPE_PRESSURE, hPa);
        return text(compass, R.id.altitude_value);
    }

    /** Waits for the request's answer (OkHttp's thread) and runs what it posted. */
    private static void awaitLog(String message) throws InterruptedException {
        // Polls up to 200 times with 50 ms between tries, about 10 s of real time. The reply
        // arrives on a background thread that the paused looper does not drive.
        for (int i = 0; i < 200; i++) {
            if (ShadowLog.getLogsForTag("CompassActivity").stream().anyMatch(l -> l.msg.startsWith(message))) {
                // The reply's work on the main thread is posted, so the looper is drained once the
                // log appears.
                idle(0);
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no log " + message);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(CompassActivity compass, int id) {
        return ((TextView) compass.findViewById(id)).getText().toString();
    }
}

package com.meizu.flyme.toolbox.compass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;
import android.widget.TextView;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.CompassActivity;
import com.meizu.flyme.toolbox.host.CompassHost;
import com.meizu.flyme.toolbox.host.Launcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.meizu.flyme.toolbox.activity")
public class CompassTest {
    private HttpServer weather;

    @After
    public void stopWeather() {
        if (weather != null) weather.stop(0);
        System.clearProperty("weather.service.url");
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        weather = CompassHost.startWeather(0);
        CompassHost.install();
        CompassActivity compass = Launcher.openFromGrid(Launcher.COMPASS);
        System.out.println("now " + System.currentTimeMillis());
        for (int i = 0; i < 80; i++) CompassHost.feed(Sensor.TYPE_ORIENTATION, 90.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        System.out.println("desc " + compass.findViewById(R.id.compass).getContentDescription());
        CompassHost.feed(Sensor.TYPE_PRESSURE, 900f);
        TextView alt = compass.findViewById(R.id.altitude_value);
        System.out.println("p " + ((TextView) compass.findViewById(R.id.pressure_value)).getText() + " alt " + alt.getText());
        CompassHost.moveTo(39.9, 116.4);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        CompassHost.feed(Sensor.TYPE_PRESSURE, 900f);
        System.out.println("lat " + ((TextView) compass.findViewById(R.id.latitude_value)).getText() + " alt " + alt.getText());
    }
}

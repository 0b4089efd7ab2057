package com.meizu.flyme.toolbox.random;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import app.device.ShakeDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    private static final float HARD = 14f, REST = 9.8f;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private int shakes;
    private final ShakeDetector detector = new ShakeDetector(() -> shakes++);

    /** One sample every 50 ms from startMs on; returns the time after the last one. */
    private long feed(long startMs, float... magnitudes) {
        long t = startMs;
        for (float m : magnitudes) {
            detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0f, 0f, m}).setTimestamp(t * 1_000_000L).build());
            t += 50;
        }
        return t;
    }

    @Test
    public void aShakeIsAQuarterSecondOfMostlyHardSamplesAndFiresOnce() {
        // 200 ms of hard samples is too short, the fifth 50 ms later is enough
        long t = feed(0, HARD, HARD, HARD, HARD, HARD);
        assertEquals(0, shakes);
        t = feed(t, HARD);
        assertEquals(1, shakes);

        // the window starts again: 3 more hard samples over 100 ms do not shake
        t = feed(t, HARD, HARD, HARD);
        assertEquals(1, shakes);

        // then rest, and half hard samples for 600 ms stay under three quarters
        t = feed(t, REST, REST, REST, REST, REST, REST, REST, REST, REST, REST, REST, REST);
        feed(t, HARD, REST, HARD, REST, HARD, REST, HARD, REST, HARD, REST, HARD, REST);
        assertEquals(1, shakes);
    }
}

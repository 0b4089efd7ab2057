/*
 * Turns accelerometer readings into a screen orientation angle from 0 to 359 degrees and hands it
 * to a callback. startListening registers at the fastest sensor rate when given a new callback.
 * Each accelerometer event goes through computeOrientation, and stopListening unregisters and
 * clears the callback so late events are dropped.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.Nullable;

public class OrientationListener implements SensorEventListener {

    private final SensorManager sensorManager;

    @Nullable
    private final Sensor sensor;

    private int accuracy;

    private OrientationCallback callback;

    private final WindowManager windowManager;

    public OrientationListener(Activity activity) {
        windowManager = activity.getWindow().getWindowManager();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * The values are negated into gravity direction, and the angle is atan2 of the in-plane
     * components, minus 90, wrapped into [0, 360). For example, an upright reading (0, 9.8, 0)
     * gives atan2(9.8, 0) = 90°, so the orientation is 0; a reading of (-9.8, 0, 0) gives 0°, so
     * -90 wraps to 270.
     */
    private void computeOrientation(float[] values) {
        float x = -values[0];
        float y = -values[1];
        float z = -values[2];
        float magnitude = x * x + y * y;
        // 设备接近水平放置时不更新方向
        if (magnitude * 4 >= z * z) {
            float oneEightyOverPi = 57.29578f;
            float angle = (float) Math.atan2(-y, x) * oneEightyOverPi;
            int orientation = Math.round(angle) - 90;
            while (orientation >= 360) {
                orientation -= 360;
            }
            while (orientation < 0) {
                orientation += 360;
            }
            // The first argument is always 0 here; only the second carries the computed angle.
            callback.onOrientationChanged(0, orientation);
        }
    }

    public void startListening(OrientationCallback callback) {
        // Passing the callback already in use does nothing; a different one replaces it and
        // registers again.
        if (this.callback == callback) {
            return;
        }
        this.callback = callback;
        // Without an accelerometer, the callback is stored but never called.
        if (sensor == null) {
            Log.w("Orientation", "Rotation vector sensor not available; will not provide orientation data.");
            return;
        }
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void stopListening() {
        sensorManager.unregisterListener(this);
        callback = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive after stopListening find a null callback and are ignored.
        if (callback == null) {
            return;
        }
        if (event.sensor == sensor) {
            computeOrientation(event.values);
        }
    }

    public interface OrientationCallback {
        void onOrientationChanged(float pitch, float azimuth);
    }
}

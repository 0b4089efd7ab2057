package com.meizu.flyme.toolbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import app.device.DeviceUtils;

/**
 * The host's part for the spirit level and the ruler: the orientation and acceleration sensors,
 * and the Flyme model the PPI table and the model checks read.
 */
public final class LevelRulerHost {
    private LevelRulerHost() {
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Fits the device with a sensor of the type (Sensor.TYPE_ORIENTATION, TYPE_ACCELEROMETER...). */
    public static void addSensor(int type) {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
    }

    /** The sensor service refuses every listener, as the device's does for a sensor it lacks. */
    public static void refuseSensorListeners() {
        shadowOf(sensors()).setForceListenersToFail(true);
    }

    /** One reading of the sensor of the type, to every listener registered for it. */
    public static void feed(int type, float... values) {
        Sensor sensor = sensors().getDefaultSensor(type);
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /** The orientation sensor reports the device tilted by pitch and roll, in degrees. */
    public static void tilt(float pitch, float roll) {
        feed(Sensor.TYPE_ORIENTATION, 0f, pitch, roll);
    }

    /** The Flyme model the system reports, or none for null. DeviceUtils reads it anew. */
    public static void setModel(String model) {
        ShadowSystemProperties.override("ro.vendor.product.flyme.model", model);
        ShadowSystemProperties.override("ro.product.flyme.model", model);
        ReflectionHelpers.setStaticField(DeviceUtils.class, "cachedModel", null);
    }
}

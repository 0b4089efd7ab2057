package com.meizu.flyme.toolbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;
import java.nio.file.Paths;

import weather.WeatherServer;

/**
 * The compass's host: orientation, accelerometer and pressure sensors that take fed values, GPS and
 * network location on, the location permissions granted, and the weather stand-in.
 */
public final class CompassHost {
    private CompassHost() {
    }

    /** Call before the compass screen starts: it looks its sensors and providers up once. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[]{Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PRESSURE}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.HIGH_SAMPLING_RATE_SENSORS);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** One reading of the sensor of that type to its listeners. */
    public static void feed(int type, float... values) {
        float[] reading = new float[3];
        System.arraycopy(values, 0, reading, 0, values.length);
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager().getDefaultSensor(type)).setValues(reading)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }

    /** The sensor of that type reports a new accuracy (SensorManager.SENSOR_STATUS_*). */
    public static void accuracy(int type, int accuracy) {
        for (SensorEventListener listener : shadowOf(sensorManager()).getListeners()) {
            listener.onAccuracyChanged(sensorManager().getDefaultSensor(type), accuracy);
        }
    }

    /** A GPS fix at the point. */
    public static void moveTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /**
     * Starts the weather stand-in on the port (0 = a free one) with its readings file and the app's
     * key, and points the app's requests at it.
     */
    public static HttpServer startWeather(int port) throws IOException {
        HttpServer server = WeatherServer.start(port, Paths.get("stubs/weather/readings.csv"), "YOUR_APP_KEY");
        System.setProperty("weather.service.url", "http://localhost:" + server.getAddress().getPort());
        return server;
    }
}

package com.meizu.flyme.toolbox.host;

import android.hardware.Sensor;

import com.ralmetro.fingerprint.service.StandInFingerprintService;

/**
 * The host's part of the start: what a phone gives the app, set up on Robolectric's host: a back
 * camera with a flash unit and the LED device, the orientation, accelerometer and pressure sensors
 * with a location, the fingerprint sensor that measures heart beats, and the permissions granted.
 * The start runs with the shadows of {@link TorchHost.FlashUnit} and {@link DecibelHost.Recorder}.
 */
public final class Host {
    private Host() {
    }

    public static void setUp() {
        TorchHost.backCameraWithFlash();
        CompassHost.install();
        CompassHost.moveTo(39.9042, 116.4074);
        MirrorHost.grantCameraAndMedia();
        DecibelHost.grantMicrophone();
        DecibelHost.hear(1000);
        HeartHost.setFingerprintHbd(true);
        HeartHost.registerFingerprintService(new StandInFingerprintService(800, 820, 780, 800));
    }

    /** Readings for the sensors that setUp fitted: a heading, a slight tilt, the air pressure. */
    public static void feedSensors() {
        CompassHost.feed(Sensor.TYPE_ORIENTATION, 90.5f, -10f, 20f);
        CompassHost.feed(Sensor.TYPE_PRESSURE, 1005f);
    }
}

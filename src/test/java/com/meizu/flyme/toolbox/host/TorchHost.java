package com.meizu.flyme.toolbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.lights.ILightsManager;
import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.meizu.flyme.toolbox.util.ThreadUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The torch's device: an M2531 (a model whose torch Camera2Torch drives by strength levels) with
 * a back camera "0" and an LED for the breathing light (flyme.config.FlymeFeature in the test
 * sources lists it). The framework has none of Flyme's LED extensions (LIGHT_TYPE_BREATHE, effect
 * ids), so LightsHelper's requests reach the LED without lights in them. Tests that open the torch
 * run with {@code @Config(shadows = TorchHost.FlashUnit.class)}.
 */
public final class TorchHost {
    /**
     * The id the camera is added under, and the key torchOn and torchStrength look up.
     */
    public static final String CAMERA = "0";
    /**
     * Strength levels 1..MAX_STRENGTH are the range turnOnTorchWithStrengthLevel accepts;
     * DEFAULT_STRENGTH is what a plain on/off switch sets and what a camera never switched
     * reports.
     */
    public static final int MAX_STRENGTH = 4, DEFAULT_STRENGTH = 2;
    /**
     * Replaced on each backCamera call, so led() returns null until one has run and afterwards the
     * LED of the latest setup.
     */
    private static Led led;

    private TorchHost() {
    }

    /** The back camera has a flash unit with strength levels 1 to MAX_STRENGTH. */
    public static void backCameraWithFlash() {
        backCamera(true);
    }

    /**
     * Both FEATURE_CAMERA_FLASH and FLASH_INFO_AVAILABLE become false, so FlashUnit's torch calls
     * on camera "0" throw IllegalArgumentException and registerTorchCallback posts no initial
     * state.
     */
    public static void backCameraWithoutFlash() {
        backCamera(false);
    }

    private static void backCamera(boolean flash) {
        FlashUnit.resetTorch();  // Robolectric runs the resetters of its own shadows only
        Context app = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("ro.product.flyme.model", "M2531");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        if (flash) {
            // The strength keys are set only with a flash, so a flashless camera carries no
            // strength limits.
            shadowOf(back).set(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL, MAX_STRENGTH);
            shadowOf(back).set(CameraCharacteristics.FLASH_INFO_STRENGTH_DEFAULT_LEVEL, DEFAULT_STRENGTH);
        }
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(CAMERA, back);
        // A new Led per setup, so its sessions and requests lists start empty for each test.
        led = new Led();
        ShadowServiceManager.addBinderService(Context.LIGHTS_SERVICE, ILightsManager.class, led);
    }

    public static boolean torchOn() {
        // A camera never switched has no entry, and Boolean.TRUE.equals reads that null as off.
        return Boolean.TRUE.equals(FlashUnit.on.get(CAMERA));
    }

    public static int torchStrength() {
        // Read from FlashUnit's map, so the value is whatever the last torch call recorded.
        return FlashUnit.strength.getOrDefault(CAMERA, DEFAULT_STRENGTH);
    }

    public static Led led() {
        return led;
    }

    /** Waits until the app's worker thread (ThreadUtils, where the torch is switched off) is idle. */
    public static void awaitWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadUtils.execute(done::countDown);
        // The await result is ignored: after 5 s the method returns whether or not the task ran.
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * The camera service's torch: callbacks go through the handler they were registered with, at
     * once with the current state of each flash unit, then on a change; turning the torch on or
     * off sets the default strength.
     */
    @Implements(CameraManager.class)
    public static class FlashUnit extends ShadowCameraManager {
        /**
         * Static and synchronized: the torch can be switched from the app's worker thread while
         * tests read these maps from the test thread.
         */
        static final Map<String, Boolean> on = Collections.synchronizedMap(new HashMap<>());
        static final Map<String, Integer> strength = Collections.synchronizedMap(new HashMap<>());
        /**
         * Insertion order is kept, so switched posts to callbacks in the order they registered.
         */
        private static final Map<CameraManager.TorchCallback, Handler> callbacks =
                Collections.synchronizedMap(new LinkedHashMap<>());

        @Resetter
        public static void resetTorch() {
            // Clears the cameras backCamera added as well as this shadow's own maps.
            ShadowCameraManager.reset();
            on.clear();
            strength.clear();
            callbacks.clear();
        }

        @Implementation
        protected void registerTorchCallback(CameraManager.TorchCallback callback, Handler handler) {
            // With no handler, callbacks are posted to the main looper and run only when the test
            // idles it.
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            // Registering the same callback again replaces its handler instead of adding a second
            // entry.
            callbacks.put(callback, target);
            try {
                // Each flash camera gets one post with its current state at once, e.g. ("0",
                // false) after backCameraWithFlash and before any switch.
                for (String id : getCameraIdList()) {
                    if (hasFlash(id)) {
                        boolean enabled = Boolean.TRUE.equals(on.get(id));
                        target.post(() -> callback.onTorchModeChanged(id, enabled));
                    }
                }
            } catch (CameraAccessException e) {
                // The shadowed method declares no checked exception, so the access failure is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void unregisterTorchCallback(CameraManager.TorchCallback callback) {
            callbacks.remove(callback);
        }

        @Implementation
        protected void setTorchMode(String cameraId, boolean enabled) {
            // Checked first, so a camera without a flash throws before any state changes.
            requireFlash(cameraId);
            // Read from this shadow's map before the switch, so a change can be detected
            // afterwards.
            boolean wasOn = Boolean.TRUE.equals(on.get(cameraId));
            super.setTorchMode(cameraId, enabled);
            // Only a real change resets strength and notifies: torch on at level 3,
            // setTorchMode(true) keeps 3; setTorchMode(false) sets 2 and posts.
            if (wasOn != enabled) {
                strength.put(cameraId, DEFAULT_STRENGTH);
                switched(cameraId, enabled);
            }
        }

        @Implementation
        protected void turnOnTorchWithStrengthLevel(String cameraId, int level) {
            requireFlash(cameraId);
            // Levels outside 1..MAX_STRENGTH throw, e.g. 0 or 5 with MAX_STRENGTH 4.
            if (level < 1 || level > MAX_STRENGTH) {
                throw new IllegalArgumentException("torch strength " + level + " out of 1.." + MAX_STRENGTH);
            }
            boolean wasOn = Boolean.TRUE.equals(on.get(cameraId));
            super.setTorchMode(cameraId, true);
            // The level is stored on every call, but callbacks fire only on off to on, so changing
            // the level while lit notifies nobody.
            strength.put(cameraId, level);
            if (!wasOn) {
                switched(cameraId, true);
            }
        }

        @Implementation
        protected int getTorchStrengthLevel(String cameraId) {
            return strength.getOrDefault(cameraId, DEFAULT_STRENGTH);
        }

        private boolean hasFlash(String cameraId) {
            return Boolean.TRUE.equals(getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        }

        private void requireFlash(String cameraId) {
            if (!hasFlash(cameraId)) {
                throw new IllegalArgumentException("camera " + cameraId + " has no flash unit");
            }
        }

        private static void switched(String cameraId, boolean enabled) {
            // Stored before posting, so a callback that reads torchOn sees the new state.
            on.put(cameraId, enabled);
            // Entries are copied into a list first, so registrations made while posting don't
            // change the set being walked.
            for (Map.Entry<CameraManager.TorchCallback, Handler> c : new ArrayList<>(callbacks.entrySet())) {
                c.getValue().post(() -> c.getKey().onTorchModeChanged(cameraId, enabled));
            }
        }
    }

    /** The LED device behind LightsManager: its lights, the sessions opened and the states asked for. */
    public static class Led extends ILightsManager.Stub {
        /**
         * The priority of each openSession call in order; closing a session does not remove its
         * entry.
         */
        public final List<Integer> sessions = new ArrayList<>();
        /**
         * Each setLightStates array, in the order received.
         */
        public final List<LightState[]> requests = new ArrayList<>();
        /**
         * Light id 1, an input-type light with brightness and RGB colour, is the only light
         * getLights reports.
         */
        private final Light light = new Light(1, "breathe", 1, Light.LIGHT_TYPE_INPUT,
                Light.LIGHT_CAPABILITY_BRIGHTNESS | Light.LIGHT_CAPABILITY_COLOR_RGB);
        private final Map<IBinder, Integer> open = new HashMap<>();

        @Override
        public List<Light> getLights() {
            return Collections.singletonList(light);
        }

        @Override
        public LightState getLightState(int lightId) {
            // Ignores lightId: returns the first state of the latest request, or LightState(0)
            // when there is none or the latest was empty.
            return requests.isEmpty() || requests.get(requests.size() - 1).length == 0
                    ? new LightState(0) : requests.get(requests.size() - 1)[0];
        }

        @Override
        public void openSession(IBinder token, int priority) {
            // Live sessions are tracked by token; sessionOpen and setLightStates consult this map.
            open.put(token, priority);
            sessions.add(priority);
        }

        @Override
        public void closeSession(IBinder token) {
            open.remove(token);
        }

        @Override
        public void setLightStates(IBinder token, int[] lightIds, LightState[] states) {
            // A request without an open session for its token throws.
            if (!open.containsKey(token)) {
                throw new IllegalStateException("no session");
            }
            requests.add(states);
        }

        public boolean sessionOpen() {
            // True while any token's session is still open.
            return !open.isEmpty();
        }
    }
}

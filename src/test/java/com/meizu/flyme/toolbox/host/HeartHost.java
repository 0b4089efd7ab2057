package com.meizu.flyme.toolbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.ralmetro.fingerprint.service.IRalmetroFingerprintInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import app.device.DeviceUtils;

/** The device side of the heart-rate tool: the fingerprint sensor and the pedometer app. */
public final class HeartHost {
    private HeartHost() {
    }

    /**
     * Sets whether the fingerprint sensor measures heart beats (the system property the app reads).
     * The app reads it once per process, so its cached answer is dropped as a new process would.
     */
    public static void setFingerprintHbd(boolean hbd) {
        ShadowSystemProperties.override("persist.sys.fingerprint.hbd", String.valueOf(hbd));
        ReflectionHelpers.setStaticField(DeviceUtils.class, "hbdCache", null);
    }

    /** Registers the fingerprint system service under the name the app looks up. */
    public static void registerFingerprintService(IRalmetroFingerprintInterface service) {
        ShadowServiceManager.addBinderService("com.ralmetro.FingerprintService",
                IRalmetroFingerprintInterface.class, service);
    }

    /** A device without the fingerprint system service (an earlier registration stays otherwise). */
    public static void removeFingerprintService() {
        ShadowServiceManager.setServiceAvailability("com.ralmetro.FingerprintService", false);
    }

    /** Installs the pedometer app, whose main page answers its action. */
    public static void installPedometer() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo pedometer = new PackageInfo();
        pedometer.packageName = "com.meizu.net.pedometer";
        pm.installPackage(pedometer);
        ComponentName main = new ComponentName(pedometer.packageName, pedometer.packageName + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, new IntentFilter("com.meizu.net.pedometer.action_main_page"));
    }
}

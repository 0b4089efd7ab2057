package com.meizu.flyme.toolbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The system side of settings: the launcher that holds pinned shortcuts, and started services. */
public final class SettingsHost {
    private SettingsHost() {
    }

    /** The Flyme launcher: it unpins the shortcut an app asks it to uninstall. */
    public static void installLauncher() {
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ReflectionHelpers.<Map<String, ShortcutInfo>>getStaticField(ShadowShortcutManager.class,
                        "activePinnedShortcuts").remove(intent.getStringExtra("shortcut_id"));
            }
        }, new IntentFilter("com.meizu.flyme.launcher.action.UNINSTALL_SHORTCUT"), Context.RECEIVER_EXPORTED);
    }

    /** Runs the service the app started last until it stops itself, then delivers what it sent. */
    public static <T extends Service> T runStartedService(Class<T> type) throws InterruptedException {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        T service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
        for (int waited = 0; !shadowOf(service).isStoppedBySelf() && waited < 5000; waited += 20) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}

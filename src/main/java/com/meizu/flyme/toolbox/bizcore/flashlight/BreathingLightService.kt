/*
 * A foreground service that holds a partial wake lock while the breathing light or SOS torch runs.
 * onStartCommand creates the notifier, creates the wake lock on first use and acquires it if not
 * held, then goes foreground with notification id 7763550, its text chosen by whether SOS is
 * active. onDestroy undoes this by cancelling the same id, releasing the lock and leaving the
 * foreground state. onTimeout stops the service, which leads to that cleanup.
 */
package com.meizu.flyme.toolbox.bizcore.flashlight

import android.annotation.TargetApi
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import app.flashlight.FlashlightNotifier
import com.meizu.flyme.toolbox.R

class BreathingLightService : Service() {

    private var notificationHelper: FlashlightNotifier? = null
    private var wakeLock: PowerManager.WakeLock? = null


    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    override fun onDestroy() {
        super.onDestroy()
        // Must use the same id passed to startForeground.
        notificationHelper?.cancel(7763550)
        wakeLock?.release()
        stopForeground(true)
        Log.i("BreathingLightService", " onDestroy")
    }

    @TargetApi(Build.VERSION_CODES.Q)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as when the system restarts a sticky service, skips all setup, including
        // startForeground.
        if (intent == null) return super.onStartCommand(intent, flags, startId)
        notificationHelper = FlashlightNotifier(applicationContext)
        if (wakeLock == null) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BreathingLight:Rainbow")
        }
        // Repeated start commands reach here again; checking isHeld keeps the lock acquired only
        // once, matching the single release in onDestroy.
        if (wakeLock != null && !wakeLock!!.isHeld) {
            wakeLock?.acquire()
        }
        // The notification text depends on whether the torch is blinking SOS.
        if (FlashLightFragment.isSosActive()) {
            startForeground(
                7763550,
                notificationHelper?.createNotification(resources.getString(R.string.torch_notification_content_message))
            )
        } else {
            startForeground(
                7763550,
                notificationHelper?.createNotification(resources.getString(R.string.breathing_light_notification_content))
            )
        }
        Log.i("BreathingLightService", "start")
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Called when the system's time limit for this foreground service runs out.
     */
    override fun onTimeout(startId: Int) {
        super.onTimeout(startId)
        stopSelf()
    }
}

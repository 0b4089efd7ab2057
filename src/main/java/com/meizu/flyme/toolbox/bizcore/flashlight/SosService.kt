/*
 * A started, unbindable service whose job is to switch SOS mode off through SosController when the
 * user removes the app's task; onCreate only logs.
 */
package com.meizu.flyme.toolbox.bizcore.flashlight

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class SosService : Service() {
    override fun onCreate() {
        super.onCreate()
        Log.i("SosService", "onCreate")
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        FlashLightFragment.SosController.setSosMode(this, false)
        Log.i("SosService", "onTaskRemoved")
        super.onTaskRemoved(rootIntent)
    }

    companion object {}
}

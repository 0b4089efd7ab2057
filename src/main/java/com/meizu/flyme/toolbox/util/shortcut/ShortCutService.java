/*
 * Runs a batch of shortcut changes as a foreground service, where each start intent carries two
 * parcelable lists of Shortcut, one to add and one to delete. onStartCommand posts the progress
 * notification and then hands the intent to a new thread. That thread feeds every add and then
 * every delete to a ShortcutProvider, 100 ms apart, and ends by calling stopSelf with its own
 * start id. onDestroy removes the notification.
 */
package com.meizu.flyme.toolbox.util.shortcut;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.meizu.flyme.toolbox.R;

import app.device.NotificationHelper;

import app.shortcut.ShortcutProvider;

import java.util.ArrayList;

public class ShortCutService extends Service {

    @Override
    @Nullable
    public IBinder onBind(Intent i) {
        // Binding is not supported; work arrives only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        Log.i("ShortcutOperateForQ","ShortCutService onDestroy");
    }

    @Override
    @TargetApi(29)
    public int onStartCommand(@Nullable final Intent intent, int flags, int startId) {
        // A null intent carries no lists, so no notification is posted and no thread is started.
        if(intent == null){
            return super.onStartCommand(intent, flags, startId);
        }

        Context context = this.getApplicationContext();
        Notification.Builder builder = new Notification.Builder(context, "toolbox_progress_channel")
                .setContentTitle(getString(R.string.create_shortcut_notify))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_bar_shortcut);


        NotificationHelper notificationHelper = new NotificationHelper(this);
        // The notification goes up before the worker thread starts, so the service is already in
        // the foreground while shortcuts are being changed.
        notificationHelper.startForegroundNotification(ShortCutService.this, 50123, builder.build());
        Log.i("ShortcutOperateForQ","ShortCutService onStartCommand and startForeground");

        new Thread() {
            @Override
            public void run() {
                super.run();
                ShortcutProvider provider = new ShortcutProvider(context);
                try {
                    // If either extra is absent its list is null and its loop throws. The outer
                    // catch then ends the batch, so a missing add list also skips every delete.
                    ArrayList<Shortcut> toAdd = intent.getParcelableArrayListExtra("add_shortcut_list");
                    ArrayList<Shortcut> toRemove = intent.getParcelableArrayListExtra("delete_shortcut_list");
                    for (Shortcut shortcut : toAdd) {
                        // Each call has its own catch, so one failing shortcut does not stop the
                        // rest. An interrupted sleep, however, reaches the outer catch and ends
                        // the batch.
                        try {
                            provider.addShortcut(shortcut);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Thread.sleep(100);
                    }
                    for(Shortcut shortcut : toRemove) {
                        try {
                            provider.removeShortcut(shortcut);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when a list extra is missing or a provider call throws, so the
                    // service stops once the most recently started batch has finished.
                    ShortCutService.this.stopSelf(startId);
                }
            }
        }.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        // With no start id, this stops the service even if later starts are still pending.
        stopSelf();
    }
}

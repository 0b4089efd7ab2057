/*
 * Builds and posts the torch's notification through one lazily fetched NotificationManager, on a
 * channel the constructor registers before anything is posted. createNotification is the single
 * builder; the notify methods post its result under a caller-chosen id that cancel later needs,
 * and requestPermission asks the user for leave to post.
 */
package app.flashlight;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.meizu.flyme.toolbox.R;

/**
 * The notification the torch page leaves while its light is on. A tap sends the app action that
 * the page's receiver answers by switching the light off.
 */
public class FlashlightNotifier extends ContextWrapper {
    private static final String CHANNEL_ID = "toolbox_flashlight_channel";
    /** The action FlashLightFragment's appActionReceiver listens for. */
    private static final String ACTION_TURN_OFF = "com.meizu.flyme.toolbox";
    private static final int PERMISSION_REQUEST_CODE = 7763;

    private NotificationManager notificationManager;

    /**
     * Like NotificationHelper: one high, silent channel, private on the lockscreen, created for
     * each notifier.
     */
    public FlashlightNotifier(Context ctx) {
        // Must run first: getString and getSystemService below read from the base context it sets.
        super(ctx);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.torch_notification_channel), NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.enableVibration(false);
        // Registering an existing channel id again does not add a second channel.
        getNotificationManager().createNotificationChannel(channel);
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public Notification createNotification(String content) {
        // setPackage limits the broadcast to receivers in this app.
        Intent turnOff = new Intent(ACTION_TURN_OFF).setPackage(getPackageName());
        // Same request code and intent each time, so every notification shares one PendingIntent;
        // FLAG_IMMUTABLE means its intent cannot be filled in later.
        PendingIntent tap = PendingIntent.getBroadcast(this, 0, turnOff, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_torch)
                .setContentTitle(getString(R.string.torch))
                .setContentText(content)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
    }

    public void notifyWithContent(int id, String content) {
        // Posting again with the same id replaces the shown notification instead of adding one.
        getNotificationManager().notify(id, createNotification(content));
    }

    public void notifyWithDefaultContent(int id) {
        notifyWithContent(id, getString(R.string.torch_notification_content_message));
    }

    public void cancel(int id) {
        getNotificationManager().cancel(id);
    }

    /** Asks for POST_NOTIFICATIONS (API 33+) while it is not granted. */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public void requestPermission(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes to the activity's onRequestPermissionsResult with request code
            // 7763.
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
        }
    }
}

/*
 * Wraps a Context and, on Q and later, registers a high-importance progress notification channel
 * with no sound, no vibration and private lockscreen visibility. It also offers a helper that puts
 * a service in the foreground. The NotificationManager is looked up on first use and cached.
 */
package app.device;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.Log;

import com.meizu.flyme.toolbox.R;

public class NotificationHelper extends ContextWrapper {

    private NotificationManager notificationManager;

    @TargetApi(Build.VERSION_CODES.P)
    public NotificationHelper(Context ctx) {
        super(ctx);
        // The channel is created on every construction on Q and later; re-creating an existing
        // channel id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String PROGRESS_CHANNEL_ID = "toolbox_progress_channel";
            CharSequence name = getString(R.string.notify_channel_processing_progress);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(PROGRESS_CHANNEL_ID, name, importance);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableVibration(false);
            getNotificationManager().createNotificationChannel(channel);
            Log.i("NotificationHelp", "NotificationHelper init NotificationChannel.");
        }
    }

    private NotificationManager getNotificationManager() {
        // The lookup happens once per helper, and later calls reuse the stored manager.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Delegates to the given service and passes the notification through unchanged, so the
     * notification's own channel settings apply.
     */
    public void startForegroundNotification(Service service, int id, Notification notification) {
        service.startForeground(id, notification);
    }
}

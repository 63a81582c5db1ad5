/*
 * Checks and opens the app's notification settings, and posts the app-update download
 * notification. showDownloadNotification creates the "download" channel on Android 8 and later,
 * builds a progress notification and posts it under the fixed id R.mipmap.ic_launcher. Because the
 * id is fixed, each call replaces the previous notification, and cancelNotification with that id
 * removes it.
 */
package app.util3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.torrator.qingyan.R;

/**
 * Notification permission state and settings page, and the progress notification of the app
 * update download (one notification, id R.mipmap.ic_launcher).
 */
public final class NotificationHelper {
    private static final String CHANNEL_ID = "download";

    private NotificationHelper() {
    }

    public static boolean areNotificationsEnabled(Context context) {
        return context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void openNotificationSettings(Context context) {
        if (context == null) {
            return;
        }
        Intent intent;
        // Per-app notification settings exist from Android 8; older versions open the app's
        // details page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        // Needed because the context may be something other than an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows or updates the download notification. With an intent (download finished) a tap opens
     * it and the notification goes away; without one it shows the progress.
     */
    public static void showDownloadNotification(Context context, String title, int progress, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a second one, so this can run on
            // every update; the title passed in serves as the channel's visible name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        }
        // Progress is out of 100, so callers pass a percentage; setOnlyAlertOnce keeps each later
        // update from sounding or vibrating again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, false);
        if (intent != null) {
            // FLAG_IMMUTABLE is required from Android 12; FLAG_UPDATE_CURRENT with request code 0
            // replaces the extras of an earlier PendingIntent for the same intent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true);
        }
        Notification notification = builder.build();
        manager.notify(R.mipmap.ic_launcher, notification);
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }
}

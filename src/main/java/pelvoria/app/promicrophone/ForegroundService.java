/*
 * Runs as a started, unbound service whose only work is to put itself in the foreground behind a
 * low-importance notification that opens MainActivity when tapped. Each start command builds that
 * notification, through a channel on API 26 and later or through the compat builder on older
 * versions, then calls startForeground. It returns START_NOT_STICKY, so the system does not
 * recreate it after killing it.
 */
package pelvoria.app.promicrophone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String channelName = getResources().getString(R.string.foreground_notification_channel_name);
        String channelDescription = getResources().getString(R.string.foreground_notification_channel_description);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = null;
        // Channel creation runs on every start command; registering an id that already exists
        // updates that channel instead of adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "foreground.service.channel.id",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(channelDescription);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);

            // This channel id must match the one registered just above, and the builder reuses the
            // channel name and description as the title and text.
            Notification.Builder builder = new Notification.Builder(this, "foreground.service.channel.id")
                    .setContentTitle(channelName)
                    .setContentText(channelDescription)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.microphonepro_icon)
                    .setTicker(channelName);
            notification = builder.build();
        } else {
            // Versions before API 26 have no notification channels, so no channel is created on
            // this path.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.l(R.drawable.microphonepro_icon);
            notificationBuilder.k(Notification.PRIORITY_LOW);
            notificationBuilder.h(channelName);
            notificationBuilder.g(channelDescription);
            notificationBuilder.f(pendingIntent);
            notification = notificationBuilder.a();
        }
        // The notification id is fixed and non-zero, as startForeground requires.
        startForeground(2, notification);
        return Service.START_NOT_STICKY;
    }
}

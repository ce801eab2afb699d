/*
 * Receives the broadcast scheduled by AlarmPlugin and turns it into a visible notification. The id
 * and text come from the extras set in processAlarm. Tapping the notification opens MainActivity
 * and dismisses the notification.
 */
package net.calvazo.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import net.calvazo.antidote.MainActivity;
import net.calvazo.antidote.R;

public class NotificationPublisher extends BroadcastReceiver {
    private String TAG = "Alarm Notification Publisher";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent didEndIntent = new Intent(context, MainActivity.class);
        int flags = PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 is used for every notification, so all of them share one content
        // PendingIntent.
        PendingIntent didEndPendingIntent = PendingIntent.getActivity(context, 0, didEndIntent, flags);
        // A missing id falls back to 0, which AlarmPlugin never assigns because its counter starts
        // at 1.
        int id = intent.getIntExtra(AlarmPlugin.NOTIFICATION_ID, 0);
        String message = intent.getStringExtra(AlarmPlugin.NOTIFICATION);

        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(
                    AlarmPlugin.CHANNEL_ID);
        }
        // Priority, sound and vibration here apply to versions before O; from O on the channel's
        // settings govern.
        builder.setPriority(Notification.PRIORITY_HIGH);  // For older Androids
        builder.setContentTitle("Antidote");
        builder.setContentText(message);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setContentIntent(didEndPendingIntent);
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        long[] pattern = {500,500};
        builder.setVibrate(pattern);
        // Posting with an id already on screen replaces that notification.
        notificationManager.notify(id, builder.build());
    }
}

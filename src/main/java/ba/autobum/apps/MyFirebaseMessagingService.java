/*
 * Turns each incoming message's data entries into a system notification whose tap opens
 * MainActivity with the "url" entry as an extra, which MainActivity loads only if it is trusted.
 * Title and body come from the "title" and "body" entries, and any exception while building or
 * posting is swallowed.
 */
package ba.autobum.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FMS";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
        // Calling method to handle received message
        super.onMessageReceived(remoteMessage);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", remoteMessage.getData().get("url"));
        // Clears any activities above an existing MainActivity in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Seconds since the epoch, reduced to fit an int; used as both the PendingIntent request
        // code and notification id, so messages in different seconds get separate notifications,
        // while two in the same second share one and the later replaces the earlier. Example:
        // 3,000,500 ms gives 3000.
        int requestCode = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23; UPDATE_CURRENT swaps in this message's extras on
            // a matching pending intent, and ONE_SHOT lets it fire once.
            pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The channel id "Default" must match the channel created below for the notification to
        // show on API 26 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Default")
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("body"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(getResources().getColor(R.color.colorWhite));
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed and keeps the user's settings for
            // it.
            NotificationChannel channel = new NotificationChannel("Default",
                    "Default channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(requestCode, notificationBuilder.build());
        } catch (Exception ex) {}
    }
}

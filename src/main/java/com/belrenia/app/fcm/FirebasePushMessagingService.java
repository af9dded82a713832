/*
 * Receives Firebase push events. A new token is saved to PushStore. A data message is stored as
 * the latest push and shown as a system notification; tapping it opens MainActivity with the push
 * text as an extra. The pending intent's request code and the notification id are drawn separately
 * from randomNotificationId.
 */
package com.belrenia.app.fcm;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belrenia.app.R;
import com.belrenia.app.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

/**
 * Implementa o serviço de notificação Push do Firebase
 *
 */
public class FirebasePushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            // Any exception thrown while saving the token is caught and ignored.
            new PushStore(getApplicationContext()).saveToken(token);
        } catch (Exception e) {

        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Binds the data from the push to the notification/intent
        if (remoteMessage.getData().size() > 0) {
            // Reads the text, contentId and number keys; a key absent from the payload gives null
            // for that field.
            String text = remoteMessage.getData().get("text");
            String contentId = remoteMessage.getData().get("contentId");
            String incidence = remoteMessage.getData().get("number");
            PushData data = new PushData(text, contentId, incidence);
            // Overwrites any push saved earlier, so only the newest one is kept.
            new PushStore(getApplicationContext()).savePush(data);

            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainActivity.class);
            // MainActivity.checkNotification shows this text in a dialog when the activity
            // resumes.
            intent.putExtra(MainActivity.NOTIFICATION_MESSAGE, text);
            // Generates a random number
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), randomNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The same channel id is used both by the builder and by the channel created below.
            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_silhouette)
                            .setContentTitle(getText(R.string.app_name))
                            .setContentText(text)
                            .setTicker(getText(R.string.app_name))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O (API 26); on older versions the
            // builder's channel id is not used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        getText(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // A second random draw, independent of the request code given to the pending intent.
            notificationManager.notify(randomNotificationId() /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Generates a notification id
     *
     * @return int notification id
     */
    private static int randomNotificationId() {
        // nextInt(9000) returns 0 to 8999, so the result ranges from 100 (a draw of 0) to 9099 (a
        // draw of 8999).
        return new Random().nextInt(9000) + 100;
    }

}

/*
 * Turns each incoming push data payload into a system notification whose Visualizar action opens
 * TelaApresentacao with the message's data_id. onMessageReceived reads title, message, action and
 * data_id only from the data map. showNotification builds the intent and a PendingIntent keyed by
 * data_id, registers a high-importance channel on Android O and later, and posts the notification
 * under an id parsed from data_id. Messages with the same data_id replace each other's
 * notification.
 */
package drome.vitae.drome;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Keys missing from the payload come back as null.
        String msgTitle         = remoteMessage.getData().get("title");
        String msgText          = remoteMessage.getData().get("message");
        String msgAction        = remoteMessage.getData().get("action");
        String msgDataId        = remoteMessage.getData().get("data_id");

        showNotification(msgTitle, msgText, msgAction, msgDataId);
    }

    private void showNotification(String msgTitle, String msgText, String msgAction, String msgDataId) {
        // For example, "abrir" becomes "ABRIR" and then "ABRIR_" followed by the current
        // milliseconds.
        msgAction = msgAction != null ? msgAction.toUpperCase() : null;

        Intent intent = new Intent(this, TelaApresentacao.class);
            // If TelaApresentacao is already in the task, the activities above it are closed
            // instead of a new copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Strip the old...
            intent.removeExtra("data_id");
            intent.putExtra("data_id", msgDataId);

        // Add a unique stamp onto the action so each notification gets its own PendingIntent.
        if (msgAction != null) {
            intent.setAction(msgAction + "_" + System.currentTimeMillis());
        }

        // Intents that differ only in extras map to one PendingIntent per request code, and
        // FLAG_UPDATE_CURRENT replaces its extras with the newest, so the request code follows
        // data_id; messages without an action would otherwise share one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                                                                msgDataId != null ? msgDataId.hashCode() : 0 /* Request code */,
                                                                intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
        // The same id is given to both the builder and the channel, so the notification is posted
        // on that channel.
        String channelId            = getString(R.string.default_notification_channel_id);
        // No content intent is set, so only the Visualizar action button opens the app.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                                        .setAutoCancel(true)
                                        .setContentTitle(msgTitle)
                                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                        .setContentText(msgText)
                                        .setSmallIcon(R.drawable.simbolo)
                                        .addAction(R.mipmap.ic_visibility_black_24dp, "Visualizar", pendingIntent)
                                        .setOngoing(false)
                                        .setAutoCancel(true)
                                        .setStyle(new NotificationCompat.BigTextStyle());
        NotificationManager mNotificationManager    =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets the notification appear as a heads-up alert.
            int importance              = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(
                                                channelId, "NOTIFICATION_CHANNEL_NAME", importance);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.BLUE);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });
            builder.setChannelId(channelId);
            // Creating a channel whose id already exists keeps its original importance, lights and
            // vibration settings.
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Will display the notification in the notification bar
        int notificationCode = msgDataId != null ? Integer.parseInt(msgDataId) : 0;
        // notify with an id already showing replaces that notification. For example, data_id "42"
        // always posts under id 42.
        mNotificationManager.notify(notificationCode, builder.build());
    }
}

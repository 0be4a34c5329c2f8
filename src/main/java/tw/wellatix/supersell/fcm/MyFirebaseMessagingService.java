/*
 * Handles Firebase Cloud Messaging callbacks for the app. For an incoming message with a
 * notification part, it takes an optional "link" from the data payload and posts a system
 * notification that reopens MainActivity with that link as an extra. A refreshed token is passed
 * to NotifyUtils.newToken only while Utils.isLogin reports a logged-in user. Deleted-message
 * callbacks are only logged. Every notification uses the same channel id "channel" and notify id
 * 0, so a new one replaces the one already shown.
 */
package tw.wellatix.supersell.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tw.wellatix.supersell.MainActivity;
import tw.wellatix.supersell.R;
import tw.wellatix.supersell.ui.Utils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    private void createNotification(Context context, String title, String message, String url) {
        Log.d(TAG, "FCM Message createNotification title=" + title + ", message=" + message + "; link=" + url);
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a MainActivity already on top of the stack instead of
        // stacking a new instance, and finishes any activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("link", url);
        intent.putExtras(bundle);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, so the newest link extra replaces the earlier one, even for a
        // notification still shown; the mutability flag is required when targeting Android 12 or
        // later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only on the first call, so its name and description come from the
        // first notification's title and body and later calls leave them as they are.
        if (mNotificationManager.getNotificationChannel("channel") == null) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("channel", title, importance);
            notificationChannel.setDescription(message);
            notificationChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel");
        notificationBuilder.setColor(getColor(R.color.notification_bg));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setSmallIcon(R.drawable.notification);
        notificationBuilder.setContentText(message);
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setTicker(message);
        Notification notification = notificationBuilder.build();
        // The fixed id 0 means each new message overwrites the notification currently shown rather
        // than adding another.
        mNotificationManager.notify(0 /*ID of notification*/, notification);
    }

    @Override
    public void onDeletedMessages() {

        Log.d(TAG, "FCM onDeletedMessages");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "FCM onMessageReceived From: " + remoteMessage.getFrom());

        // The link stays "" when there is no data payload; when data exists but has no "link" key,
        // Map.get yields null and a null extra is passed on.
        String url = "";
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "FCM Message data payload: " + remoteMessage.getData());
            url = remoteMessage.getData().get("link");
        }

        // Firebase calls this for notification messages only while the app is in the foreground;
        // messages with data only build no notification here.
        if (null != remoteMessage.getNotification()) {
            Log.d(TAG, "FCM Message Notification Body: " + remoteMessage.getNotification().getBody());
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (null != notification) {
                String title = notification.getTitle();
                String message = notification.getBody();
                Context context = getBaseContext();
                createNotification(context, title, remoteMessage.getNotification().getBody(), url);
            }
        }
    }

    @Override
    public void onNewToken(String newToken) {

        Log.d(TAG, "FCM Refreshed token: " + newToken);
        Context context = this;
        // While logged out, the refreshed token is not recorded here at all.
        if (Utils.isLogin(context)) {
            NotifyUtils.newToken(context, newToken);
        }
    }
}

/*
 * Creates the online notification channel on API 26 and above, and builds notifications with
 * NotificationCompat from fields a caller sets on a Builder. Sound and vibration settings are then
 * copied from a plain Notification template onto the built result. A Builder given a null channel
 * creates the default channel first, so its notifications have a channel to post to.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talvafen.android.R;

/**
 * Notifications of the online client, on their own channel from Android 8.
 */
public class Notifications {
    public static final String CHANNEL = "online";

    /** Creates the app's notification channel; creating it again changes nothing. */
    public static void createChannel(Context context) {
        // NotificationChannel exists only from API 26; on older systems NotificationCompat ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.notification_channel_online), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Collects a notification: fields set on notification (icon, vibrate, sound, audioStreamType,
     * audioAttributes) are carried into the built one.
     */
    public static class Builder {
        public Context context;
        public String channel;
        /**
         * Serves only as a template: build reads its icon and sound fields, and this object itself
         * is never posted.
         */
        public Notification notification = new Notification();
        public int priority;
        public int color;
        public PendingIntent contentIntent;
        public CharSequence title;
        public CharSequence text;

        /** A null channel means the app's own channel. */
        public Builder(Context context, String channel) {
            this.context = context;
            if (channel == null) {
                createChannel(context);
                channel = CHANNEL;
            }
            this.channel = channel;
        }

        public void setTitle(CharSequence title) {
            this.title = title;
        }

        public void setText(CharSequence text) {
            this.text = text;
        }

        public Notification build() {
            // setAutoCancel(true) removes the notification when the user taps it; priority matters
            // only below API 26, where no channel importance applies.
            Notification n = new NotificationCompat.Builder(context, channel)
                    .setSmallIcon(notification.icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setPriority(priority)
                    .setColor(color)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
            // Assigned after build, so these fields overwrite whatever the compat builder set,
            // carrying the caller's template values unchanged into the result.
            n.vibrate = notification.vibrate;
            n.sound = notification.sound;
            n.audioStreamType = notification.audioStreamType;
            n.audioAttributes = notification.audioAttributes;
            return n;
        }
    }
}

package notifications;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Posts notifications; one with the id of a shown one replaces it.
 */
public class NotificationSender {
    public Context context;

    public NotificationSender(Context context) {
        this.context = context;
    }

    public void send(int id, Notification notification) {
        // context only finds the manager, so any context of the app works.
        NotificationManagerCompat.from(context).notify(id, notification);
    }
}

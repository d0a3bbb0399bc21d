/*
 * Handles game events for the online session as a GameService. New correspondence moves become
 * high priority notifications that open CorrespondencePlayActivity for their game. Connection
 * events update or stop the service, and event 1017 copies the membership flag into the App. Every
 * event, handled or not, is then passed on to handler when one is set, so listeners see the same
 * stream after the service has reacted.
 */
package com.talvafen.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.talvafen.android.correspondence.CorrespondencePlayActivity;
import com.telbeza.chess.OnlinePlayActivity;
import com.telbeza.chess.GameService;

import java.util.ArrayList;
import java.util.HashMap;

import notifications.NotificationSender;
import notifications.Notifications;

import online.App;

import online.ExaminedGameState;

public class TalvaFenService extends GameService {
    /**
     * Game ids whose next correspondence notice is dropped instead of shown; an id is removed once
     * it has suppressed one notice.
     */
    public ArrayList<Integer> notifiedGameIds = new ArrayList<Integer>();
    public void onGameEvent(int type, Object s) {
        if (type == 1015) {
            // The map is read directly from the game state; a game is cleared once handled.
            HashMap<Integer, String> notifies = ((ExaminedGameState) gameState).correspondenceNotifies;
            for (Integer gameId: notifies.keySet()) {
                // A game the user just moved in is cleared from the state and forgotten once seen
                // again here, instead of notifying the user's own move.
                if (notifiedGameIds.contains(gameId)) {
                    ((ExaminedGameState) gameState).clearCorrespondenceNotify(gameId);
                    // gameId is an Integer, so this calls remove(Object) and deletes the id
                    // itself, not the entry at that index.
                    notifiedGameIds.remove(gameId);
                    continue;
                }
                Intent intent = new Intent(this, CorrespondencePlayActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("gameId", gameId);
                // Using gameId as the request code keeps one pending intent per game;
                // FLAG_UPDATE_CURRENT refreshes its extras and FLAG_IMMUTABLE keeps it from being
                // altered when sent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, gameId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notifications.Builder b = new Notifications.Builder(this, null);
                b.notification.icon = R.drawable.notification_icon;
                b.setTitle(getString(R.string.correspondence_notify_new_move));
                b.setText(notifies.get(gameId));

                b.priority = NotificationCompat.PRIORITY_HIGH;
                b.notification.vibrate = new long[] {500, 500};
                b.notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
                b.notification.audioStreamType = Notification.STREAM_DEFAULT;
                // AudioAttributes exist only from Lollipop on, so older versions rely on
                // audioStreamType alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    b.notification.audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                }
                b.color = getResources().getColor(R.color.notification);

                b.contentIntent = pendingIntent;

                NotificationSender notificationSender =
                        new NotificationSender(this);

                // The notification id is derived from gameId, so each game has its own
                // notification and a newer move replaces the older one for that game.
                notificationSender.send(gameId + 851711, b.build());
                ((ExaminedGameState) gameState).clearCorrespondenceNotify(gameId);
            }
        }
        if (type == 1001
                || type == 1010) {
            updateNotification();
        } else if (type == 1000) {
            // s must be an Integer for type 1000, or this cast throws. Values 0 to -3 end the
            // service, 5 also reopens the play screen, 4 and 6 only refresh the notification, and
            // other values do nothing here.
            int disconnectedType = (Integer) s;
            if (disconnectedType == 0
                    || disconnectedType == -1
                    || disconnectedType == -2
                    || disconnectedType == -3){
                stopForeground(true);
                stopSelf();
            } else if (disconnectedType == 5) {
                updateNotification();
                Intent intent = new Intent(this, OnlinePlayActivity.class);
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (disconnectedType == 6) {
                updateNotification();
            } else if (disconnectedType == 4) {
                updateNotification();
            }
        } else if (type == 1017) {
            ((App) getApplication()).member = ((ExaminedGameState) gameState).member;
        }

        // When handler is null the event is not forwarded.
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, type, s));
        }
    }
}

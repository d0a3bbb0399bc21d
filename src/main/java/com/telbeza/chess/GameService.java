package com.telbeza.chess;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.talvafen.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import notifications.Notifications;

import online.ExaminedGameState;
import online.GameState;

/**
 * The connection to the server (preferences "server_host" and "server_port"): it logs in with
 * "online_login" and "online_password", or as a guest when "online_guest" is set, and a reader
 * thread hands each line to the game state. Every event passes through onGameEvent.
 */
public class GameService extends Service {
	public static final int NOTIFICATION_ID = 1;

	/**
	 * Hands out the service object itself, so binding works only within the app's process.
	 */
	public class LocalBinder extends Binder {
		public GameService getService() {
			return GameService.this;
		}
	}

	public IBinder binder = new LocalBinder();
	/* The bound screen's handler, which receives every event; null while none is bound */
	public Handler handler;
	public SharedPreferences preferences;
	public GameState gameState;
	public Socket socket;
	public boolean disconnected = false;
	/* The code the connection ended with, as event 1000 carries it */
	public int disconnectCode;

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		gameState = new ExaminedGameState(this);
		// Connecting is the sender's first task, so commands sent meanwhile follow the login.
		gameState.sender.execute(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		});
	}

	public void connect() {
		try {
			// Defaults apply when a preference is unset. A non-numeric port throws
			// NumberFormatException, caught below as a failed connection.
			socket = new Socket(preferences.getString("server_host", "gameserver.example"),
					Integer.parseInt(preferences.getString("server_port", "5000")));
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			gameState.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (preferences.getBoolean("online_guest", false)) {
				// A guest sends "guest" and an empty second line, the same two lines as an account
				// login.
				gameState.send("guest");
				gameState.send("");
			} else {
				gameState.send(preferences.getString("online_login", ""));
				gameState.send(preferences.getString("online_password", ""));
			}
			new Thread() {
				@Override
				public void run() {
					try {
						String line;
						while ((line = in.readLine()) != null) {
							// Each line is parsed on the reader thread before event 1021 carries
							// it, so handlers see the updated state.
							gameState.parse(line);
							onGameEvent(1021, line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// End of stream and a read error both end with -3, unless the connection was
					// already closed, in which case the earlier code stays.
					close(-3);
				}
			}.start();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			close(-1);
		}
	}

	public GameState getGame() {
		return gameState;
	}

	/** Ends the connection at the user's request. */
	public void disconnect() {
		gameState.send("quit");
		// Closing first makes the user's disconnect report 0, before the reader can report -3.
		close(0);
	}

	/** Ends the connection once, with the disconnect code that event 1000 carries. */
	public synchronized void close(int code) {
		if (disconnected)
			return;
		disconnected = true;
		disconnectCode = code;
		gameState.state = 0;
		// Runs on the sender after the tasks already queued there. The reader then sees its stream
		// end.
		gameState.sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (socket != null)
						socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		onGameEvent(1000, code);
	}

	/** Every event of the game state; this passes it on to the bound handler. */
	public void onGameEvent(int type, Object s) {
		// With no handler the event is dropped; onServiceConnected repeats the ending and account
		// events.
		if (handler != null)
			handler.sendMessage(Message.obtain(handler, type, s));
	}

	/** The ongoing notification of the connection, with its disconnect action. */
	public void updateNotification() {
		Notifications.createChannel(this);
		PendingIntent disconnect = PendingIntent.getActivity(this, 0, new Intent(this, DisconnectActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// States 5 and 6 name the players and make the notification open the play screen.
		String text = gameState.state == 5 || gameState.state == 6
				? gameState.whiteName + " - " + gameState.blackName
				: getString(R.string.online_notification_connected, gameState.userName);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Notifications.CHANNEL)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true)
				.addAction(0, getString(R.string.online_disconnect), disconnect);
		if (gameState.state == 5 || gameState.state == 6)
			builder.setContentIntent(PendingIntent.getActivity(this, 1, new Intent(this, OnlinePlayActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		startForeground(NOTIFICATION_ID, builder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		disconnect();
		super.onDestroy();
	}
}

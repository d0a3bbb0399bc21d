package com.telbeza.chess;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talvafen.android.R;

import online.ActivityHelper;
import online.App;
import online.GameState;
import online.NavigationActivity;

/**
 * An online screen: it binds the App's connection service while started, and its handler
 * receives the service's events.
 */
public class BaseActivity extends NavigationActivity implements DialogInterface.OnClickListener {
	public GameService gameService;
	public GameState gameState;
	public SharedPreferences preferences;
	public ActivityHelper activityHelper;
	/* Shows, once, the result of a game that was already over when this screen bound the service */
	public boolean pendingResult = true;
	/* Shows the result when a game ends */
	public boolean showEndgame = true;
	public AlertDialog guestDialog;
	public AlertDialog limitedDialog;

	/**
	 * On the main looper, so events sent from the reader thread are handled on the UI thread.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			BaseActivity.this.handleMessage(msg);
		}
	};

	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			gameService = ((GameService.LocalBinder) service).getService();
			gameState = gameService.getGame();
			// From now on the service sends its events to this screen, replacing any other
			// screen's handler.
			gameService.handler = handler;
			// Events sent while no screen was bound are lost: the ending and the account are told again.
			if (gameService.disconnected)
				handler.obtainMessage(1000, gameService.disconnectCode).sendToTarget();
			else if (gameState.accountInfo != null)
				handler.obtainMessage(1017).sendToTarget();
			// pendingResult is cleared after the first bind, so binding again after onStop does
			// not repeat the result.
			if (pendingResult && gameState.state == 6)
				showResult();
			pendingResult = false;
			requestRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			gameService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		activityHelper = ((App) getApplication()).getActivityHelper(this);
		updateAd();
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent(this, ((App) getApplication()).getServiceClass());
		// Started as well as bound, so the service and its connection keep running when every
		// screen unbinds.
		startService(intent);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Another screen may have bound its own handler meanwhile: only this screen's is cleared.
		if (gameService != null && gameService.handler == handler)
			gameService.handler = null;
		// onServiceDisconnected is not called on unbind, so the reference is dropped here.
		gameService = null;
		unbindService(serviceConnection);
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Detaching and attaching the fragment rebuilds its view.
		case 1020:
		case 2: {
			// Refresh: the current fragment's view is made again from the game state.
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.Fragment);
			if (fragment != null)
				getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
			break;
		}
		case 1000: {
			int code = (Integer) msg.obj;
			if (code <= 0) {
				// Disconnected: 0 by the user, -1 no connection, -2 login refused, -3 connection lost.
				if (code < 0)
					Toast.makeText(getApplicationContext(), code == -1 ? R.string.online_connection_failed
							: code == -2 ? R.string.online_login_failed : R.string.online_connection_lost,
							Toast.LENGTH_LONG).show();
				finish();
			} else if (code == 6 && showEndgame) {
				showResult();
			}
			break;
		}
		case 1021: {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.Fragment);
			// 1021 carries each raw server line; only a fragment implementing Handler.Callback
			// receives it.
			if (fragment instanceof Handler.Callback)
				((Handler.Callback) fragment).handleMessage(msg);
			break;
		}
		case 1011:
			onAccessLimited();
			break;
		case 1017:
			// Account info can change whether the ad shows.
			updateAd();
			onAccountInfo();
			break;
		}
	}

	public void requestRefresh() {
		// Posted rather than run at once, so it runs on the main thread after the current message.
		handler.sendEmptyMessage(2);
	}

	/* The server refused a command to this account; gameState.limitMessage says why */
	public void onAccessLimited() {
		showAccessDialog(gameState.limitMessage);
	}

	public void showAccessDialog(String str) {
		// Logs the calling stack trace
		try {
			throw new Exception();
		} catch (Exception e) {
			e.printStackTrace();
		}

		AlertDialog dialog;
		// The guest dialog is cached; the limited dialog is rebuilt each time so it can carry the
		// current message.
		if (gameState.guest) {
			if (guestDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.online_not_as_guest_title);
				builder.setMessage(R.string.online_not_as_guest_message);
				builder.setNeutralButton(R.string.online_not_as_guest_button, this);
				builder.setPositiveButton(R.string.dialog_yes, this);
				guestDialog = builder.create();

			}
			dialog = guestDialog;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.dialog_yes, this);
			builder.setTitle(R.string.limited_title);
			if (str != null) {
				// A server message replaces the default limited text.
				builder.setMessage(str);
			} else {
				builder.setMessage(R.string.limited_message);
			}
			builder.setNeutralButton(R.string.limited_button, this);
			// Kept so onClick can recognise this dialog's neutral button.
			limitedDialog = builder.create();
			dialog = limitedDialog;
		}

		dialog.show();
	}

	/* gameState.accountInfo arrived */
	public void onAccountInfo() {
	}

	public void updateAd() {
		// Every layout of these screens needs a view with id Ad; without one this throws.
		findViewById(R.id.Ad).setVisibility(((App) getApplication()).isAdEnabled() ? View.VISIBLE : View.GONE);
	}

	public void showResult() {
		new AlertDialog.Builder(this)
				.setTitle(gameState.whiteName + " - " + gameState.blackName + " " + gameState.result)
				.setMessage(gameState.resultText)
				.setPositiveButton(R.string.dialog_yes, this)
				.show();
	}

	// The dialogs' buttons: the limited dialog's neutral button opens the upgrade page; subclasses
	// act on their own dialogs.
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == limitedDialog && which == DialogInterface.BUTTON_NEUTRAL)
			openUpgrade();
	}

	public void openUpgrade() {
		activityHelper.openUpgrade();
	}

	public void showHistory(String userName, boolean correspondence) {
		activityHelper.showHistory(userName, correspondence);
	}
}

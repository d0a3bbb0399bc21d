/*
 * Starts and binds the game service, tells it to disconnect as soon as the binder arrives, and
 * then finishes. Starting the service before binding keeps it running after onStop unbinds. onStop
 * releases the binding made in onStart.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import online.App;

public class DisconnectActivity extends Activity {
	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent(this, ((App)getApplication()).getServiceClass());
		startService(intent);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}
	
	public ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			GameService.LocalBinder binder = (GameService.LocalBinder) service;
			GameService gameService = binder.getService();
			gameService.disconnect();
			// Finishing leads to onStop, which removes this binding.
			finish();
		}
	};
}

/*
 * Installs a theme package from the intent's data URI. onResume shows a cancelable progress dialog
 * and starts run on a new thread. run opens the stream, passes it to DrawableLoader.installTheme
 * and posts 0 on success or -1 on any exception to the handler. The handler then dismisses the
 * dialog and shows the matching toast on the main thread. run finishes the activity in either
 * case.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.talvafen.android.R;

import java.net.URL;

import ui.DrawableLoader;

/**
 * Invoked when a theme package is opened.
 */
public class InstallThemeActivity extends Activity implements Runnable {
	public ProgressDialog progressDialog;

	public Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// Any nonzero what counts as a failure.
			Toast toast=Toast.makeText(InstallThemeActivity.this, (msg.what==0)?R.string.theme_installed:R.string.error_installing_theme, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		
	};
	
	@Override
	public void onPause() {
		super.onPause();
		// The dialog only exists after onResume, which always runs before onPause.
		progressDialog.dismiss();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("InstallThemeActivity","onResume");
		progressDialog=ProgressDialog.show(this, "", getResources().getText(R.string.loading), true, true);
		progressDialog.show();
		new Thread(this).start();
		
	}
	
	@Override
	public void run() {
		Uri uri=getIntent().getData();
		Log.d("InstallThemeActivity",uri.toString());
		try {
			// Files and content come through the content resolver, web addresses as URLs.
			DrawableLoader.installTheme(this, uri.getScheme().startsWith("http") ? new URL(uri.toString()).openStream() : getContentResolver().openInputStream(uri));
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
		// Reached after either message has been posted, so the toast is still queued when the
		// activity closes.
		finish();
	}
}

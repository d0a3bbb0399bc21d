package com.telbeza.chess;

import android.os.Handler;
import android.os.Looper;

import com.telbeza.chess.db.GameResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * Fetches url on a background thread and hands the body (any status other than 200, or no
	 * answer within 10 s, is a failure) to the handler on the main thread. A malformed url throws here.
	 */
	public static void get(String url, final GameResponseHandler handler) throws IOException {
		final URL u = new URL(url);
		// Bound to the main looper whatever thread calls get, so the handler is always called on
		// the main thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String body = null;
				try {
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
					c.setConnectTimeout(10000);
					c.setReadTimeout(10000);
					try {
						if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = c.getInputStream();
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							byte[] buf = new byte[8192];
							int n;
							// read returns -1 at end of stream and 0 only for an empty buffer, so
							// > 0 ends the loop at end of stream.
							while ((n = in.read(buf)) > 0)
								out.write(buf, 0, n);
							in.close();
							body = out.toString("UTF-8");
						}
					} finally {
						c.disconnect();
					}
				} catch (IOException e) {
					body = null;
				}
				// body is still null after a non-200 status or any IOException, and the posted
				// task turns that into onFailure.
				final String result = body;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (result != null)
							handler.onSuccess(result);
						else
							handler.onFailure();
					}
				});
			}
		}.start();
	}
}

/*
 * Shows a web page given by the intent's "url" extra with JavaScript enabled, and keeps the
 * toolbar reading "loading" until progress reaches 100, when the "title" extra is shown. Link
 * clicks are routed: a match with "returnUrl" closes the screen, ".html" pages stay in the
 * WebView, ".chesstheme" links go to InstallThemeActivity, and anything else opens with
 * ACTION_VIEW. A load error shows a dialog whose button closes the activity.
 */
package com.telbeza.chess;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.talvafen.android.R;

import base.BaseActivity;

public class WebViewActivity extends BaseActivity implements DialogInterface.OnClickListener {
	public String title;
	public String returnUrl;
	public AlertDialog errorDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		Toolbar toolbar = findViewById(R.id.Toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// finish() only requests closing, so the rest of onCreate still runs when the extra is
		// missing.
		if (getIntent().getExtras().containsKey("title")) {
			title = (String) getIntent().getExtras().get("title");
		} else {
			finish();
		}
		if (getIntent().getExtras().containsKey("returnUrl")) {
			returnUrl = (String) getIntent().getExtras().get("returnUrl");
		}

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(true);
		b.setPositiveButton(R.string.dialog_yes, this);
		b.setTitle(R.string.webview_error_title);
		b.setMessage(R.string.webview_error_message);
		errorDialog = b.create();
		final WebView webView = findViewById(R.id.WebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Each progress callback first resets the title to "loading"; at 100 it is
				// replaced by the page title.
				getSupportActionBar().setTitle(R.string.loading);
				if (progress == 100) {
					getSupportActionBar().setTitle(title);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				errorDialog.show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				Log.d("WebViewActivity", "shouldOverrideUrlLoading(" + url + ")");
				// An exact match with returnUrl ends the activity instead of loading the page.
				if (returnUrl != null && returnUrl.equals(url)) {
					WebViewActivity.this.finish();
					return true;
				}
				// The checks test substrings, so a URL containing ".html" anywhere is loaded here.
				if (url.contains(".html")) {
					webView.loadUrl(url);
					return false;
				} else if (url.contains(".chesstheme")) {
					Intent i = new Intent(getApplicationContext(), InstallThemeActivity.class);
					i.setData(Uri.parse(url));
					WebViewActivity.this.startActivity(i);
					return true;
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}

			}
		});
		if (getIntent().getExtras().containsKey("url")) {
			webView.loadUrl((String) getIntent().getExtras().get("url"));
		} else {
			finish();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The only dialog with this listener is the error dialog, so its button closes the screen.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns false for every item, the home button included.
		return false;
	}
}

/*
 * A preference row whose click behaviour comes from custom XML attributes. An activity class name
 * launches that activity and passes a "type" extra if one is given. The url "clear-theme" deletes
 * the stored theme files. The url "themes" opens a themes page in the in-app web view, and any
 * other url is opened through ACTION_VIEW. The activity attribute takes precedence over url.
 */
package com.telbeza.chess.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.Preference;

import com.talvafen.android.R;
import com.telbeza.chess.CapturedPiecesView;
import com.telbeza.chess.ChessBoard2d;
import com.telbeza.chess.WebViewActivity;

import java.io.File;

import ui.BoardView;
import ui.DrawableLoader;

public class LinkPreference extends Preference {
	public Context context;
	public String url;
	public String activity;
	public String type;

	public LinkPreference(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
		// These attributes are read without a namespace, so they are unprefixed in the preference
		// XML. Any missing attribute is null.
		url = attrs.getAttributeValue(null, "url");
		activity = attrs.getAttributeValue(null, "activity");
		type = attrs.getAttributeValue(null, "type");
	}
	@Override
	public void onClick() {
		if (activity != null) {
			try {
				// Class.forName needs a fully qualified class name. An unknown name only prints
				// the stack trace, and nothing is started.
				Intent i = new Intent(context, Class.forName(activity));
				if (type != null)
					i.putExtra("type", type);
				context.startActivity(i);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return;
		}
		if ("clear-theme".equals(url)) {
			// Each listed theme file is deleted from the app's files directory if it exists.
			// Static flags on BoardView, ChessBoard2d and CapturedPiecesView are then set to mark
			// that the theme changed.
			for (int i = 0; i < DrawableLoader.themeFiles.length; i++) {
				File file = new File(context.getFilesDir() + "/" + DrawableLoader.themeFiles[i]);
				if (file.exists())
					file.delete();
			}
			BoardView.themeDirty = true;
			ChessBoard2d.needsReload = true;
			CapturedPiecesView.bitmapsDirty = true;
			Toast.makeText(context, R.string.theme_cleared, Toast.LENGTH_LONG).show();
			return;
		}
		Intent i;
		if ("themes".equals(url)) {
			i = new Intent(context, WebViewActivity.class);
			i.putExtra("title", context.getResources().getString(R.string.preferences_theme));
			i.putExtra("url", "http://www.vendor.example/chess-themes/");
		} else {
			// Any other url goes to whichever app handles viewing that URI.
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		context.startActivity(i);		
	}
}

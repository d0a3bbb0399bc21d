/*
 * Opens the club's upgrade and history pages. Non-correspondence history shown from a
 * NavigationActivity appears in the app as an ObserveFragment fed by the "history" command. Every
 * other case goes through open, which starts WebViewActivity with a title and an address.
 */
package icc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.talvafen.android.R;
import com.telbeza.chess.WebViewActivity;

import online.ActivityHelper;
import online.NavigationActivity;
import online.ObserveFragment;

/**
 * The club's pages, opened in WebViewActivity.
 */
public class ChessClubActivityHelper implements ActivityHelper {
    public static final String UPGRADE_URL = "https://www.gameserver.example/upgrade";
    public static final String HISTORY_URL = "https://www.gameserver.example/history/";

    public Activity activity;

    public ChessClubActivityHelper(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void openUpgrade() {
        open(R.string.online_upgrade_title, UPGRADE_URL);
    }

    @Override
    public void showHistory(String userName, boolean correspondence) {
        // A null name falls back to the saved "online_login" preference, or "" when none is saved.
        if (userName == null) {
            userName = PreferenceManager.getDefaultSharedPreferences(activity).getString("online_login", "");
        }
        if (!correspondence && activity instanceof NavigationActivity) {
            // The user's finished games from the server; a tap examines one.
            Bundle args = new Bundle();
            // The command is sent with the name exactly as given, and "tap" passes the matching
            // "examine" prefix to the fragment.
            args.putString("command", "history " + userName);
            args.putString("tap", "examine " + userName + " ");
            ObserveFragment history = new ObserveFragment();
            history.setArguments(args);
            ((NavigationActivity) activity).showFragment(history, "history");
            return;
        }
        // The name is appended without encoding. For example, "player1" with correspondence set
        // gives HISTORY_URL + "player1?type=correspondence".
        open(R.string.online_history_title, HISTORY_URL + userName + (correspondence ? "?type=correspondence" : ""));
    }

    public void open(int title, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // The title resource is resolved to text here, so WebViewActivity receives a String extra.
        intent.putExtra("title", activity.getString(title));
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }
}

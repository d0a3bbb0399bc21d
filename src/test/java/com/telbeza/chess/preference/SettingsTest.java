/*
 * Checks the settings screens with Robolectric: the full set of stored defaults, moving into a
 * nested screen and back, and that a changed setting reaches a newly opened board. The other tests
 * click link preferences and call the web view's client hooks directly. Each started intent is
 * read through started, which formats its action, class, data and type extra as one string. find
 * looks a preference up in the fragment held in R.id.Fragment, so it works only once the settings
 * activity has attached that fragment.
 */
package com.telbeza.chess.preference;

import static com.talvafen.android.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.webkit.*;

import androidx.preference.*;

import com.talvafen.android.R;
import com.talvafen.android.TalvaFenActivity;
import com.talvafen.android.TalvaFenApplication;
import com.telbeza.chess.*;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	static Preference find(PreferenceActivity a, String key) {
		return ((PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.Fragment)).findPreference(key);
	}

	static PreferenceActivity open(TalvaFenActivity start) {
		click(start, R.id.sidebar_settings);
		return next(start, PreferenceActivity.class);
	}

	@Test
	public void settingsHoldEveryKeyWithTheCodesDefault() {
		Context c = RuntimeEnvironment.getApplication();
		// Passing true reads the defaults again even if they were set before, so both the custom
		// preference file and the online file fill in every key.
		PreferenceManager.setDefaultValues(c, ((TalvaFenApplication) c).getCustomPreferencesXml(), true);
		PreferenceManager.setDefaultValues(c, R.xml.preferences_online, true);
		// Copying into a TreeMap sorts the keys, so the expected text does not depend on the order
		// in which getAll returns them.
		assertEquals("{analysis_engine_path=/usr/games/stockfish, db_api_url=https://chess.vendor.example/api/db, "
				+ "engine_path=/usr/games/stockfish, human_black_name=, human_white_name=, keep_screen_on=false, level=1, mark_style=arrow, "
				+ "online_confirm_moves=false, online_login=, online_password=, online_popups=true, online_save_pgn=false, "
				+ "online_save_pgn_file=online_games.pgn, opponent=alternate, problem_level=easy, problem_play=true, "
				+ "problem_show_info=true, server_host=gameserver.example, server_port=5000, sound=true, variant=standard, "
				+ "vibration=false}", new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(c).getAll()).toString());
	}

	@Test
	public void subScreenAndBack_changedSettingTakesEffect() {
		TalvaFenActivity start = start();
		click(start, R.id.sidebar_offline);
		OfflinePlayActivity board = next(start, OfflinePlayActivity.class);
		assertTrue(board.soundEnabled);
		click(board, R.id.ButtonMenu);
		board.onMenuItemClick(board.popupMenu.getMenu().findItem(R.id.menu_settings));
		PreferenceActivity a = next(board, PreferenceActivity.class);
		// Clicking "online" opens a nested screen. Idling lets the fragment transaction run before
		// the title and its db_api_url entry are checked.
		find(a, "online").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Online", a.getTitle());
		assertNotNull(find(a, "db_api_url"));
		// Back leaves only the nested screen, so the activity stays open under its main title.
		a.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals("Settings", a.getTitle());
		// Sound starts true, as asserted above, so one click turns it off and the next board
		// opened from the start screen reads false.
		find(a, "sound").performClick();
		click(start, R.id.sidebar_offline);
		assertFalse(next(start, OfflinePlayActivity.class).soundEnabled);
	}

	/** Action, class, address and type of the intent a started last. */
	static String started(Activity a) {
		// Takes the next intent off Robolectric's queue, so each call matches one start in order.
		// A null component prints as an empty class, which gives the double spaces in the expected
		// strings.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getAction() + " " + (i.getComponent() == null ? "" : i.getComponent().getClassName()) + " " + i.getDataString() + " " + i.getStringExtra("type");
	}

	@Test
	public void linksOpenEnginesThemesAndOtherApps() {
		PreferenceActivity a = open(start());
		find(a, "engines").performClick();
		assertEquals("null com.telbeza.chess.engine.EnginesActivity null play", started(a));
		find(a, "themes").performClick();
		WebViewActivity w = next(a, WebViewActivity.class);
		assertEquals("http://www.vendor.example/chess-themes/", shadowOf((WebView) w.findViewById(R.id.WebView)).getLastLoadedUrl());
		find(a, "website").performClick();
		// The website link starts a VIEW intent with no component, leaving the choice of app to
		// the system.
		assertEquals("android.intent.action.VIEW  https://www.gameserver.example/ null", started(a));
	}

	@Test
	public void webViewKeepsPagesOpensThemesLeavesAndCloses() {
		TalvaFenActivity start = start();
		click(start, R.id.sidebar_free_trial);
		WebViewActivity w = next(start, WebViewActivity.class);
		WebView v = w.findViewById(R.id.WebView);
		assertTrue(shadowOf(v).getLastLoadedUrl().startsWith("https://login.gameserver.example/"));
		// Progress 100 marks the page as loaded, and the title is then expected to be the
		// free-trial title.
		shadowOf(v).getWebChromeClient().onProgressChanged(v, 100);
		assertEquals(w.getString(R.string.free_trial_title), w.getSupportActionBar().getTitle());
		WebViewClient client = shadowOf(v).getWebViewClient();
		// Returning false lets the web view load an .html link itself. A .chesstheme link goes to
		// InstallThemeActivity with the address as data, a .pdf link goes to a VIEW intent, and
		// the return address finishes the activity.
		assertFalse(client.shouldOverrideUrlLoading(v, "x/a.html"));
		assertEquals("x/a.html", shadowOf(v).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(v, "x/t.chesstheme"));
		assertEquals("null com.telbeza.chess.InstallThemeActivity x/t.chesstheme null", started(w));
		assertTrue(client.shouldOverrideUrlLoading(v, "x/t.pdf"));
		assertEquals("android.intent.action.VIEW  x/t.pdf null", started(w));
		assertTrue(client.shouldOverrideUrlLoading(v, "android://return-url/") && w.isFinishing());
		// A fresh activity is built from the same intent because the first one is already
		// finishing.
		w = Robolectric.buildActivity(WebViewActivity.class, w.getIntent()).setup().get();
		v = w.findViewById(R.id.WebView);
		// A host lookup error shows errorDialog, and its positive button closes the screen.
		shadowOf(v).getWebViewClient().onReceivedError(v, WebViewClient.ERROR_HOST_LOOKUP, "", "");
		w.errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(w.isFinishing());
	}
}

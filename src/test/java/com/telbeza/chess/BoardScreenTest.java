/*
 * Robolectric tests that drive the offline game, board setup and theme install screens as a user
 * would. offline stores a two-person game in preferences and opens the offline screen from the
 * start screen's sidebar. The helpers tap squares, open menu items, press dialog OK buttons and
 * advance the main looper's clock. Tests check FEN, names, clocks and drawn pixels after each
 * step, and that a game reopens with its position and time.
 */
package com.telbeza.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.talvafen.android.AppStart.*;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.*;

import com.talvafen.android.R;
import com.telbeza.chess.preference.*;

import java.io.*;
import java.util.zip.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import ui.BaseGameActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"ui", "com.telbeza.chess"})
public class BoardScreenTest {
	static org.robolectric.android.controller.ActivityController<OfflinePlayActivity> offline() {
		// commit rather than apply, so the settings are stored before the screen reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("opponent", "humans")
				.putString("human_white_name", "Ann").putString("human_black_name", "Bob").commit();
		var start = start();
		click(start, R.id.sidebar_offline);
		// The screen is built from the intent the sidebar click started, and its controller is
		// returned so a test can pause, stop or destroy it.
		return Robolectric.buildActivity(OfflinePlayActivity.class, shadowOf(start).getNextStartedActivity()).setup();
	}

	/** Squares 0..63 = a8..h1, 64.. spares. */
	static void tap(BaseGameActivity a, int... squares) {
		for (int s : squares) {
			a.boardView.onSquareAction(s, 0);
			a.boardView.onSquareAction(s, 2);
		}
		idle(0);
	}

	static void move(BaseGameActivity a, String moves) {
		for (String m : moves.split(" "))
			tap(a, m.charAt(0) - 'a' + 8 * ('8' - m.charAt(1)), m.charAt(2) - 'a' + 8 * ('8' - m.charAt(3)));
	}

	static void idle(int seconds) {
		// Runs the main looper's due work while moving its clock on by the given seconds, which
		// the game clocks below depend on.
		ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
	}

	static void menu(BaseGameActivity a, int id) {
		click(a, R.id.ButtonMenu);
		a.popupMenu.getMenu().performIdentifierAction(id, 0);
		idle(0);
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static ChessBoard2d surface(Activity a) {
		ChessBoard2d cb = a.findViewById(R.id.ChessBoard);
		// Reports a 480 by 480 surface so the board has a size to map pixels to squares before it
		// is touched or drawn.
		cb.surfaceChanged(cb.getHolder(), 0, 480, 480);
		return cb;
	}

	@Test
	public void twoPeoplePlayOffline() {
		var c = offline();
		var a = c.get();
		String start = a.board.getFen(), fen;
		move(a, "e2e4");
		fen = a.board.getFen();
		// e7e4 is no legal pawn move, and d2d4 would be a second White move in a row, so both are
		// refused and the FEN stays.
		move(a, "e7e4 d2d4");
		assertEquals(fen, a.board.getFen());
		// Black, on move, uses 65 seconds here; the bottom clock later reads 1:05.
		idle(65);
		var cb = surface(a); // drag d7-d5: down, move, up
		// Drag d7 (11) to d5 (27) through d6 (19): ACTION_DOWN is 0, ACTION_MOVE is 2 and
		// ACTION_UP is 1.
		for (int[] e : new int[][]{{0, 11}, {2, 19}, {1, 27}})
			cb.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], cb.getPixelX(e[1]), cb.getPixelY(e[1]), 0));
		idle(0);
		move(a, "e4d5 c7c6 d5c6 g8f6 c6b7 b8d7");
		fen = a.board.getFen();
		move(a, "b7a8");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		idle(0);
		String end = a.board.getFen();
		assertTrue(end.startsWith("R1bqkb1r/p2n"));
		int[] buttons = {R.id.ButtonBack, R.id.ButtonForward, R.id.ButtonStart, R.id.ButtonEnd};
		// Back goes to before b7a8, Forward to the end, Start to the opening position and End back
		// to the last move.
		String[] fens = {fen, end, start, end};
		for (int i = 0; i < 4; i++) {
			click(a, buttons[i]);
			assertEquals(fens[i], a.board.getFen());
		}
		assertEquals("Ann Bob 1:05", text(a, R.id.TopName) + " " + text(a, R.id.BottomName) + " " + text(a, R.id.BottomClock));
		View v = a.findViewById(R.id.CapturedPieces);
		var bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		// A drawn pixel near the left of the captured-pieces strip, as White has taken pieces by
		// now.
		assertNotEquals(0, bm.getPixel(v.getWidth() / 16, v.getHeight() / 2));
		idle(30);
		// The screen is destroyed and reopened through the sidebar; the position and Black's time,
		// 65 + 30 seconds = 1:35, must come back.
		c.pause().stop().destroy();
		var b = offline().get();
		assertEquals(end, b.board.getFen());
		assertEquals("1:35", text(b, R.id.BottomClock));
	}

	@Test
	public void setupBoardReturnsPosition() {
		var c = offline();
		var a = c.get();
		move(a, "e2e4");
		click(a, R.id.ButtonBack);
		menu(a, R.id.menu_setup_board);
		c.pause().stop();
		var s = Robolectric.buildActivity(SetupBoardActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		menu(s, R.id.menu_empty_board);
		// The game was stepped back to its start, so the setup screen's start position must equal
		// the game's FEN.
		menu(s, R.id.menu_start_position);
		assertEquals(a.board.getFen(), s.boardView.getFen());
		menu(s, R.id.menu_empty_board);
		// Indexes from 64 pick spares, 0..63 are squares, and -1 is also passed; the taps must
		// leave only the kings on e8 and e1 and a pawn on e2, as the FEN below shows.
		tap(s, 69, 60, 75, 4, 64, 52, 68, 59, 59, 67, 56, 67, 56, -1);
		menu(s, R.id.menu_fen);
		String k = "4k3/8/8/8/8/8/4P3/4K";
		// The set-up position comes with White to move, no castling or en passant, and move number
		// 0.
		assertEquals(k + "3 w - - 0 0", s.fenInput.getText().toString());
		// A rank of "9" is not valid: OK shows the error toast and keeps the dialog open.
		s.fenInput.setText("4k3/8/8/9/8/8/8/4K3 w - - 0 1");
		ok(s.fenDialog);
		assertEquals(s.getString(R.string.error_fen), ShadowToast.getTextOfLatestToast());
		assertTrue(s.fenDialog.isShowing());
		s.fenInput.setText(k + "2R w K - 0 1");
		ok(s.fenDialog);
		menu(s, R.id.menu_turn_castling_passant);
		CheckBox castling = s.setupView.findViewById(R.id.SetupCastlingWhiteKingside);
		assertTrue(castling.isChecked());
		castling.setChecked(false);
		((Spinner) s.setupView.findViewById(R.id.SetupEnpassantSquare)).setSelection(12);
		ok(s.setupDialog);
		s.onBackPressed();
		ok(s.saveDialog);
		// Passes the setup screen's result to the game screen, as the system would on return.
		shadowOf(a).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		c.restart().resume();
		click(a, R.id.ButtonForward);
		String fen = k + "2R w - d6 0 1";
		assertEquals(fen, a.boardView.getFen());
		move(a, "e2e4");
		// The PGN must start from the set-up FEN, with e4 as its only ply and result *.
		assertTrue(a.pgnText.contains(fen + "\"]\n[PlyCount \"1\"]\n\n1. e4 *"));
	}

	@Test
	public void themeInstallsAndClears() throws Exception {
		// A theme zip of the three theme files, each a one-pixel PNG of red, green and blue in
		// themeFiles order.
		var theme = new ByteArrayOutputStream();
		int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
		try (var z = new ZipOutputStream(theme)) {
			for (int i = 0; i < 3; i++) {
				z.putNextEntry(new ZipEntry(ui.DrawableLoader.themeFiles[i]));
				Bitmap.createBitmap(colours, i, 1, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, z);
			}
		}
		var board = offline().get();
		surface(board);
		var builtIn = pixels();
		// Bytes that are no zip of theme files give the error toast and leave the built-in
		// bitmaps.
		assertEquals(board.getString(R.string.error_installing_theme), install(board, "no theme".getBytes()));
		assertArrayEquals(builtIn, pixels());
		assertEquals(board.getString(R.string.theme_installed), install(board, theme.toByteArray()));
		// After the install, the three board bitmaps must show the theme's colours, in the same
		// order.
		assertArrayEquals(colours, pixels());
		var start = start();
		click(start, R.id.sidebar_settings);
		var p = next(start, PreferenceActivity.class);
		// The clear-theme link is found by walking the settings screen's preference tree.
		clearTheme(((PreferenceFragmentCompat) p.getSupportFragmentManager().findFragmentByTag("preferences")).getPreferenceScreen());
		idle(1);
		assertArrayEquals(builtIn, pixels());
	}

	/** Opens the file as a downloaded .chesstheme and returns the install screen's toast. */
	static String install(Activity board, byte[] file) throws Exception {
		// The two files differ in length, so each install reads from its own URI.
		var uri = Uri.parse("content://downloads/" + file.length + ".chesstheme");
		shadowOf(board.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(file));
		var t = Robolectric.buildActivity(InstallThemeActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		// Waits up to 100 rounds of 100 ms for the install screen to finish, running the looper
		// each round; the sleep lets work off the main looper progress.
		for (int i = 0; i < 100 && !t.isFinishing(); i++, idle(0))
			Thread.sleep(100);
		idle(1);
		return ShadowToast.getTextOfLatestToast();
	}

	static int[] pixels() {
		return new int[]{ChessBoard2d.pieceSet.getPixel(ChessBoard2d.squareSize / 2, 1),
				ChessBoard2d.darkSquare.getPixel(1, 1), ChessBoard2d.lightSquare.getPixel(1, 1)};
	}

	static void clearTheme(PreferenceGroup g) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			if (g.getPreference(i) instanceof PreferenceGroup q)
				clearTheme(q);
			else if (g.getPreference(i) instanceof LinkPreference l && "clear-theme".equals(l.url))
				l.performClick();
		}
	}
}

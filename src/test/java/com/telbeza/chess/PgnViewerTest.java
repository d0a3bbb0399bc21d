/*
 * Robolectric tests of the PGN viewer and the problem trainer. pgnViewer opens a three-game file
 * through the file manager and checks the game list's six sort orders. It plays through a chosen
 * game, hands its position to offline play, and checks that the file and position are reopened. It
 * also checks that file and content URIs load the same games. problems checks each problem of all
 * three levels against its result, then answers, misses and replays problems through the menu.
 */
package com.telbeza.chess;

import static com.talvafen.android.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.talvafen.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import chess.Board;
import navigation.MoveNavigator;
import notation.MoveParser;
import pgn.*;

@RunWith(RobolectricTestRunner.class)
public class PgnViewerTest {
	/**
	 * The Event, Date and White tags order the games differently, so each sort criterion gives its
	 * own order of game numbers 0, 1 and 2.
	 */
	static final String PGN = "[Event \"B\"][Date \"1\"][White \"C\"][Black \"F\"][Result \"1-0\"]\ne4 e5 1-0\n"
			+ "[Event \"A\"][Date \"3\"][White \"A\"][Black \"E\"][Result \"0-1\"]\nf3 e5 g4 Qh4# 0-1\n"
			+ "[Event \"C\"][Date \"2\"][White \"B\"][Black \"D\"][Result \"*\"]\nd4 d5 *\n";

	static void waitFor(BooleanSupplier d) throws Exception {
		// Polls up to 1000 times at 10 ms, about ten seconds, running the looper between checks,
		// then fails if the condition never held.
		for (int i = 0; i < 1000 && !d.getAsBoolean(); i++) {
			Thread.sleep(10);
			idleMainLooper();
		}
		assertTrue(d.getAsBoolean());
	}

	/**
	 * A menu of 0 taps the list's first entry, any other value clicks that menu item; the result
	 * is the list's entries afterwards, each followed by a space.
	 */
	static String step(FileManagerActivity fm, int menu) {
		ListView v = fm.findViewById(android.R.id.list);
		if (menu == 0)
			v.performItemClick(null, 0, 0);
		else
			shadowOf(fm).clickMenuItem(menu);
		String s = "";
		for (int i = 0; i < v.getCount(); )
			s += v.getItemAtPosition(i++) + " ";
		return s;
	}

	static String pick(ActivityController<PgnActivity> c, int pos) throws Exception {
		var gl = next(c.get(), PgnGameListActivity.class);
		c.pause();
		waitFor(() -> gl.adapter.getItemCount() == 3);
		String s = "";
		// Criteria 0..5 in turn, the first descending and the rest ascending; the game numbers of
		// the six orders, three each, make up the 18 asserted digits.
		for (int i = 0; i < 6; i++) {
			shadowOf(gl).clickMenuItem(R.id.menu_sort);
			((Spinner) gl.sortView.findViewById(R.id.SeekSortCriteria)).setSelection(i);
			((CheckBox) gl.sortView.findViewById(R.id.SeekSortAscending)).setChecked(i > 0);
			ok(gl.sortDialog);
			for (GameInfo g : gl.adapter.games)
				s += g.number;
		}
		assertEquals("210120210102021210", s);
		// In the last order, 2 1 0, row pos holds game 2 - pos; pos 1 is game 1, with White "A".
		gl.mRecyclerView.getChildAt(pos).performClick();
		c.resume();
		var a = c.get();
		// Waits until the chosen game is parsed and the progress dialog is gone.
		waitFor(() -> a.gameInfo != null && a.progressDialog == null);
		ShadowToast.reset();
		menu(a, R.id.menu_pgn_info);
		// White's name and the toast's first letter, which the expected values show to be the
		// Event tag's.
		return a.gameInfo.white + getTextOfLatestToast().charAt(0);
	}

	@Test
	public void pgnViewer() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "games"), pgn = new File(dir, "t.pgn");
		dir.mkdirs();
		Files.write(pgn.toPath(), PGN.getBytes());
		new File(dir, "n.txt").createNewFile();
		Activity s = start();
		click(s, R.id.sidebar_pgn);
		var c = Robolectric.buildActivity(PgnActivity.class, shadowOf(s).getNextStartedActivity()).setup();
		PgnActivity a = c.get();
		menu(a, R.id.menu_pgn_open);
		var fm = next(a, FileManagerActivity.class);
		// n.txt is never listed beside t.pgn; the last tap picks t.pgn, which becomes the file
		// manager's result.
		assertEquals("t.pgn games/ t.pgn games/ t.pgn t.pgn ",
				step(fm, 0) + step(fm, R.id.menu_up) + step(fm, 0) + step(fm, R.id.menu_sd) + step(fm, 0) + step(fm, 0));
		c.pause();
		// The file manager's result reaches the viewer while it is paused, as on a real return.
		shadowOf(a).receiveResult(fm.getIntent(), shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
		c.resume();
		assertEquals("AA", pick(c, 1));
		click(a, R.id.ButtonForward);
		click(a, R.id.ButtonForward);
		click(a, R.id.ButtonBack);
		String h = a.board.getMoveHistory();
		click(a, R.id.ButtonEnd);
		h += a.board.getGameResult();
		click(a, R.id.ButtonStart);
		// Forward twice and Back leave only f2f3 played, End gives -1 after Qh4#, and Start shows
		// the start FEN.
		assertEquals("f2f3-1" + Board.START_FEN, h + a.board.getFen());
		menu(a, R.id.menu_pgn_gamelist);
		assertEquals("BC", pick(c, 0));
		click(a, R.id.ButtonForward);
		String fen = a.board.getFen();
		menu(a, R.id.menu_pgn_play_position);
		ok(a.playPositionDialog);
		assertEquals(fen, next(a, OfflinePlayActivity.class).board.getFen());
		c.pause();
		click(s = start(), R.id.sidebar_pgn);
		var b = next(s, PgnActivity.class);
		waitFor(() -> b.gameInfo != null);
		// The viewer opened again from the sidebar must bring back the last file and the position
		// shown.
		assertEquals(pgn.getPath() + fen, b.pgnFile + b.board.getFen());
		Uri content = Uri.parse("content://d/v.pgn");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(content, () -> new ByteArrayInputStream(PGN.getBytes()));
		// A file URI and a content URI load the same games; row 2 of the last order is game 0,
		// with White C and Event B.
		for (Uri u : new Uri[] {Uri.fromFile(pgn), content})
			assertEquals("CB", pick(Robolectric.buildActivity(PgnActivity.class, new Intent(Intent.ACTION_VIEW, u)).setup(), 2));
	}

	/**
	 * Unlike BoardScreenTest.menu, the item goes straight to the activity's onMenuItemClick.
	 */
	static void menu(ui.BaseGameActivity a, int id) {
		click(a, R.id.ButtonMenu);
		a.onMenuItemClick(a.popupMenu.getMenu().findItem(id));
		idleMainLooper();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleMainLooper();
	}

	@Test
	public void problems() throws Exception {
		int[] raw = {R.raw.problems_easy, R.raw.problems_medium, R.raw.problems_hard};
		Activity s = start();
		click(s, R.id.sidebar_problems);
		var a = next(s, ProblemActivity.class);
		for (int l = 0; l < 3; l++) {
			a.onPause();
			// The level changes between onPause and onResume, so the screen loads that level's
			// problems when it resumes.
			a.prefs.edit().putString("problem_level", "easy medium hard".split(" ")[l]).commit();
			a.onResume();
			idleMainLooper();
			String all = new String(a.getResources().openRawResource(raw[l]).readAllBytes());
			// One problem per "[Event" tag in the raw file.
			assertEquals(all.split("\\[Event").length - 1, a.problemCount);
			for (int i = 0; i < a.problemCount; i++) {
				String pgn = MoveNavigator.readGame(new ByteArrayInputStream(all.getBytes()), i);
				assertTrue(i > 0 || pgn.equals(a.problemPgn));
				var g = GameParser.parse(pgn);
				Board b = new Board();
				// Each problem plays to its end and ends with mate for the side its result names:
				// 1 for "1-0", else -1.
				assertEquals(g.moves.size(), MoveNavigator.goToEnd(b, g));
				assertEquals(g.result.equals("1-0") ? 1 : -1, b.getGameResult());
			}
			if (l == 1) { // medium problem 1, of two moves: after the reply the solver is on move
				BoardScreenTest.move(a, "d5g8");
				// Five seconds let the reply a8g8 come before the next move.
				idleMainLooper(5, TimeUnit.SECONDS);
				assertEquals("d5g8 a8g8", a.board.getMoveHistory());
				BoardScreenTest.move(a, "h6f7");
				assertEquals(a.getString(R.string.problem_right) + "d5g8 a8g8 h6f7", getTextOfLatestToast() + a.board.getMoveHistory());
			}
		}
		String fen = a.board.getFen();
		// A wrong move shows the not-right toast and is taken back, so the FEN is unchanged.
		a.onUserMove(MoveParser.parseMove(a.board, "h3", false));
		idleMainLooper();
		assertEquals(a.getString(R.string.problem_not_right) + fen, getTextOfLatestToast() + a.board.getFen());
		a.onUserMove(MoveParser.parseMove(a.board, "Nf7", false));
		// 1.5 seconds let the reply h8g8 come after the right move.
		idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(a.getString(R.string.problem_right) + "e5f7 h8g8", getTextOfLatestToast() + a.board.getMoveHistory());
		menu(a, R.id.menu_problem_next);
		goTo(a, "x");
		menu(a, R.id.menu_problem_show);
		assertTrue(getTextOfLatestToast().contains(" 2\nRichard Reti"));
		goTo(a, "5");
		menu(a, R.id.menu_problem_solution);
		// 15 seconds give the shown solution time to play out to the asserted history.
		idleMainLooper(15, TimeUnit.SECONDS);
		assertEquals("e5f7 h8g8 f7h6 g8h8 c4g8 e8g8 h6f7", a.board.getMoveHistory());
		menu(a, R.id.menu_problem_play_position);
		ok(a.playPositionDialog);
		assertEquals(a.board.getFen(), next(a, OfflinePlayActivity.class).board.getFen());
	}

	static void goTo(ProblemActivity a, String n) {
		// Opens the go-to dialog, types n as the problem number and confirms.
		menu(a, R.id.menu_problem_go);
		((EditText) a.goToProblemView.findViewById(R.id.ProblemNumber)).setText(n);
		ok(a.goToProblemDialog);
	}
}

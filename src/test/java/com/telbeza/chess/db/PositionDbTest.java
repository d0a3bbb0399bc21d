/*
 * Drives the position-database screens end to end against an HTTP server that runs in a separate
 * JVM from stubs/PositionDbServer.java on a free local port. The server is started once before all
 * tests and destroyed after them. Each test first stores the server address in the db_api_url
 * preference. It then reaches the statistics list through the start screen, the PGN screen and its
 * menu, and opens a game from that list. Replies come back off the main thread, so each check
 * waits in a loop that sleeps and idles the Robolectric main looper until its condition holds.
 */
package com.telbeza.chess.db;

import static com.talvafen.android.AppStart.*;
import static org.junit.Assert.*;

import android.content.*;
import android.preference.PreferenceManager;

import com.talvafen.android.*;
import com.telbeza.chess.*;

import java.io.*;
import java.net.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PositionDbTest {
	static Process server;
	static String url;

	/**
	 * Binding port 0 lets the system pick a free port. The socket is closed at once, so the server
	 * can take the port, or, in the error test, nothing listens on it.
	 */
	static String freeUrl() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://localhost:" + s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServer() throws IOException {
		url = freeUrl();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"stubs/PositionDbServer.java", url.substring(17)).redirectErrorStream(true).start();
		// Blocks until the server prints its first line and checks that banner, so no test sends a
		// request before the server is up.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("PositionDbServer"));
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	static void setUrl(String u) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("db_api_url", u).commit();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s in all. Idling the looper runs callbacks posted
		// from network threads, and the assert after the loop fails the test when time runs out.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	static PositionStatsFragment stats() throws InterruptedException {
		setUrl(url);
		TalvaFenActivity start = start();
		click(start, R.id.sidebar_pgn);
		PgnActivity pgn = next(start, PgnActivity.class);
		click(pgn, R.id.ButtonMenu);
		pgn.onMenuItemClick(pgn.popupMenu.getMenu().findItem(R.id.menu_db_search_position));
		PositionStatsFragment f = (PositionStatsFragment) next(pgn, DbPositionStatsActivity.class)
				.getSupportFragmentManager().findFragmentByTag("position_stats");
		// Eight rows are expected: the test reads rows 0 and 1 as move statistics and row 7 as a
		// game.
		await(() -> f.getListAdapter().getCount() == 8);
		return f;
	}

	static DbGameActivity openGame(PositionStatsFragment f) {
		// Clicks row 7, the game row, with id 7; the assert in the first test expects this to open
		// game id 6.
		f.getListView().performItemClick(null, 7, 7);
		return next(f.getActivity(), DbGameActivity.class);
	}

	@Test
	public void statsShowMovesWithResultsAndGames() throws Exception {
		PositionStatsFragment f = stats();
		assertEquals("e4: 4 games, white wins 4, draws 0, black wins 0", f.getListAdapter().getItem(0));
		assertEquals("d4: 2 games, white wins 1, draws 0, black wins 1", f.getListAdapter().getItem(1));
		assertEquals("Deep Blue - Garry Kasparov, 1-0 (1997.05.11)", f.getListAdapter().getItem(7));
		assertEquals(6, openGame(f).getIntent().getLongExtra("gameId", 0));
	}

	@Test
	public void gameNavigatesAndPlaysPosition() throws Exception {
		DbGameActivity db = openGame(stats());
		await(() -> db.game != null);
		assertEquals("IBM Man-Machine 6\nNew York USA 1997.05.11\n1-0", ShadowToast.getTextOfLatestToast());
		// The double space shows an empty white rating between the names and the black rating
		// 2785.
		assertEquals("Deep Blue Garry Kasparov  2785", db.boardView.whiteName + " " + db.boardView.blackName
				+ " " + db.boardView.whiteRating + " " + db.boardView.blackRating);
		click(db, R.id.ButtonForward);
		assertTrue(db.boardView.getFen().startsWith("rnbqkbnr/pppppppp/8/8/4P3"));
		click(db, R.id.ButtonEnd);
		// End followed by Back leaves the position before the game's last move, with white to
		// move.
		click(db, R.id.ButtonBack);
		String fen = "r1k4r/p2nb1p1/2b4p/1p1n1p2/3P4/3Q1NB1/1PP2PPP/R5K1 w";
		assertTrue(db.boardView.getFen().startsWith(fen));
		click(db, R.id.ButtonMenu);
		db.onMenuItemClick(db.popupMenu.getMenu().findItem(R.id.menu_pgn_play_position));
		db.problemDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(next(db, OfflinePlayActivity.class).board.getFen().startsWith(fen));
		click(db, R.id.ButtonStart);
		assertEquals(chess.Board.START_FEN, db.boardView.getFen());
	}

	@Test
	public void unknownGameOrNoServerShowsErrorAndCloses() throws Exception {
		PositionStatsFragment f = stats();
		// A just-freed port has no listener, so loading the game fails as if no server were
		// running. Resetting toasts first makes the latest toast belong to this case.
		setUrl(freeUrl());
		ShadowToast.reset();
		assertError(openGame(f));
		setUrl(url);
		ShadowToast.reset();
		assertError(Robolectric.buildActivity(DbGameActivity.class,
				new Intent(f.getActivity(), DbGameActivity.class).putExtra("gameId", 99L)).setup().get());
	}

	static void assertError(DbGameActivity db) throws InterruptedException {
		await(db::isFinishing);
		assertEquals(db.getString(R.string.db_search_error), ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Plays whole online games through OnlinePlayActivity under Robolectric, with the opponents
 * scripted as socket clients of the server on Club's port. Each step pairs an action on the app
 * side with Player.on, which blocks until the expected line arrives and then answers, so a test
 * reads as the exchange in order. waitFor, until and fen then wait for the app to catch up. The
 * tests cover a played game with takebacks, draw offers, rematches, abort and resignation, then
 * examining and history, then observing and following.
 */
package online;

import static online.Club.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvafen.android.*;
import com.telbeza.chess.OnlinePlayActivity;

import java.io.*;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ui.ConsoleFragment;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    @ClassRule
    public static final Club CLUB = new Club();

    /**
     * Only the placement field of FEN, compared as a prefix by fen(): the start position and the
     * positions after e4, e5 and Nf3.
     */
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", E4 = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR",
            E5 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR", NF3 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R";

    /** A second user: a plain text client of the stand-in. */
    static class Player {
        final BufferedReader in;
        final PrintWriter out;

        /**
         * Logs in and returns only after the Account: line, so later reads start past the
         * greeting. The 10 s timeout turns a line that never comes into an exception instead of a
         * hang.
         */
        Player(String name) throws IOException {
            Socket s = new Socket("127.0.0.1", port);
            s.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            out = new PrintWriter(s.getOutputStream(), true);
            on(null, name + "\npw");
            on("Account:", "");
        }

        /** Waits for a line containing text (unless null), then sends the reply. */
        void on(String text, String reply) throws IOException {
            // With text null the reply goes out at once; a closed stream makes readLine return
            // null and this line throw.
            while (text != null && !in.readLine().contains(text))
                ;
            out.print(reply + "\n");
            out.flush();
        }
    }

    /** Waits for the condition, and for the events sent with it. */
    static void until(BooleanSupplier condition) throws Exception {
        waitFor(condition);
        // The pause lets lines sent right after the awaited change reach the app, and idling the
        // looper runs what they posted.
        Thread.sleep(100);
        idleMainLooper();
    }

    static void menu(OnlinePlayActivity p, int id) {
        // Calls the handlers directly: the menu button's action builds the popup, then the item
        // runs, and idling the looper shows any dialog it opens.
        p.onMenuAction(p.findViewById(R.id.ButtonMenu));
        p.onMenuItemClick(p.popupMenu.getMenu().findItem(id));
        idleMainLooper();
    }

    static void click(AlertDialog d, int button) {
        assertTrue(d.isShowing());
        d.getButton(button).performClick();
        idleMainLooper();
    }

    /**
     * Two taps, from square then to square, counting from a8 as 0, so 52 to 36 is e2e4.
     */
    static void tap(OnlinePlayActivity p, int from, int to) {
        p.boardView.onSquareAction(from, 0);
        p.boardView.onSquareAction(to, 0);
        idleMainLooper();
    }

    /** The board screen the service opened. */
    static OnlinePlayActivity board(Activity from) throws Exception {
        // Waits for the started activity and then for its game, so the board is filled before the
        // caller uses it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        OnlinePlayActivity p = AppStart.next(from, OnlinePlayActivity.class);
        waitFor(() -> p.game != null);
        return p;
    }

    static void fen(OnlinePlayActivity p, String board) throws Exception {
        waitFor(() -> p.boardView.getFen().startsWith(board + " "));
    }

    @Test
    public void play() throws Exception {
        TalvaFenOnlineActivity o = login("alice", "pw");
        // With online_save_pgn on, a finished game is appended to this file, deleted first so only
        // this test's game is read back.
        PreferenceManager.getDefaultSharedPreferences(o).edit().putBoolean("online_save_pgn", true).commit();
        File pgn = new File(Environment.getExternalStorageDirectory(), "online_games.pgn");
        pgn.delete();
        Player bob = new Player("bob");
        AppStart.click(o, R.id.online_sidebar_play);
        ((ConsoleFragment) o.getSupportFragmentManager().findFragmentByTag("play")).input.setText("1 5");
        AppStart.click(o, R.id.send);
        bob.on("alice (++++) seeking 1 5", "play alice");
        OnlinePlayActivity p = board(o);

        tap(p, 52, 36);
        bob.on("P/e2-e4", "");
        fen(p, E4);
        tap(p, 12, 28); // black's move: the server refuses it
        fen(p, E4);
        bob.on(null, "e7e5");
        fen(p, E5);
        // One minute plus the 5 s increment, with a side's first move costing no time, leaves
        // white at 65000 ms.
        assertEquals(65000, p.boardView.whiteTime);
        tap(p, 62, 45);
        bob.on("N/g1-f3", "");
        // bob spends over a second on b8c6, so black ends under 68.9 s, at most 68 in the whole
        // seconds a board line carries.
        Thread.sleep(1100);
        bob.on(null, "b8c6");
        until(() -> p.game.plyCount == 4);
        assertTrue(p.boardView.blackTime <= 68000 && p.boardView.blackTime > 60000);

        // The positive button asks to take back one half move, undoing Nc6; the neutral button
        // below asks for two, undoing Nf3 and e5.
        p.onGoBack();
        click(p.takebackDialog, AlertDialog.BUTTON_POSITIVE);
        bob.on("take back 1 half", "accept");
        fen(p, NF3);
        p.onGoBack();
        click(p.takebackDialog, AlertDialog.BUTTON_NEUTRAL);
        bob.on("take back 2 half", "accept");
        fen(p, E4);

        menu(p, R.id.menu_online_offer_draw);
        // bob declines, then offers a draw himself, which opens a dialog; alice declines, bob
        // offers again, and the offers menu accepts the second one.
        bob.on("alice offers you a draw", "decline\ndraw");
        waitFor(() -> p.boardUi.dialog != null);
        click(p.boardUi.dialog, AlertDialog.BUTTON_NEGATIVE);
        bob.on("alice declines", "draw");
        waitFor(() -> p.game.offerCount == 2);
        menu(p, R.id.menu_online_offers);
        click(p.boardUi.dialog, AlertDialog.BUTTON_POSITIVE);
        until(() -> p.game.state == 6);
        String text = ((TextView) p.findViewById(R.id.snackbar_text)).getText().toString();
        assertTrue(text, text.startsWith(p.getString(R.string.endgame_draw)));
        String saved = new String(Files.readAllBytes(pgn.toPath()));
        // Only 1. e4 is left after the takebacks, so the saved game ends with it and the draw
        // result.
        assertTrue(saved, saved.contains("alice (Player)") && saved.endsWith("\n1. e4 1/2-1/2\n"));

        p.findViewById(R.id.snackbar_action).performClick();
        bob.on("Challenge: alice", "accept");
        OnlinePlayActivity p2 = board(p);
        menu(p2, R.id.menu_online_offer_abort);
        click(p2.abortDialog, AlertDialog.BUTTON_POSITIVE);
        bob.on("abort the game", "abort");
        until(() -> p2.game.state == 6);
        menu(p2, R.id.menu_rematch);
        bob.on("Challenge: alice", "accept");
        OnlinePlayActivity p3 = board(p2);
        menu(p3, R.id.menu_online_resign);
        click(p3.resignDialog, AlertDialog.BUTTON_POSITIVE);
        // Each rematch swaps colours, so alice is white again here and her resignation gives 0-1.
        bob.on("alice resigns} 0-1", "");
        until(() -> p3.game.state == 6);
        menu(p3, R.id.menu_add_friend);
        bob.on("alice added you", "");
    }

    @Test
    public void examineAndHistory() throws Exception {
        TalvaFenOnlineActivity o = login("carol", "pw");
        Player dave = new Player("dave");
        // dave seeks and carol takes the seek, so dave is white; he resigns after 1. e4 e5.
        dave.on(null, "seek 1 0");
        dave.on("Your seek", "");
        o.gameState.send("play dave");
        dave.on("<12>", "e2e4");
        waitFor(() -> o.gameState.plyCount == 1);
        o.gameState.send("e7e5");
        dave.on("P/e7-e5", "resign");
        until(() -> o.gameState.state == 6);
        OnlinePlayActivity b = board(o);
        menu(b, R.id.menu_examine);
        // The examined copy opens at its start, and the navigation calls step through its two
        // plies.
        OnlinePlayActivity e = board(b);
        e.onGoForward();
        fen(e, E4);
        e.onGoToEnd();
        fen(e, E5);
        e.onGoBack();
        fen(e, E4);
        e.onGoToStart();
        fen(e, START);
        e.onExit();
        assertTrue(e.isFinishing());
        AppStart.back(e, b);
        b.onExit();
        AppStart.back(b, o);
        AppStart.click(o, R.id.online_sidebar_history);
        ObserveFragment h = (ObserveFragment) o.getSupportFragmentManager().findFragmentByTag("history");
        waitFor(() -> h.getListAdapter() != null && h.getListAdapter().getCount() == 1);
        h.getListView().performItemClick(null, 0, 0);
        OnlinePlayActivity x = board(o);
        fen(x, START);
        assertEquals("dave", x.boardView.whiteName);
        x.onGoToEnd();
        fen(x, E5);
        menu(x, R.id.menu_db_search_position);
        Intent i = shadowOf(x).getNextStartedActivity();
        assertTrue(i.getComponent().getClassName().endsWith("DbPositionStatsActivity") && i.getStringExtra("fen").startsWith(E5));
    }

    @Test
    public void observe() throws Exception {
        TalvaFenOnlineActivity o = login("erin", "pw");
        Player fred = new Player("fred"), gina = new Player("gina");
        fred.on(null, "seek 3 0");
        gina.on("fred (++++) seeking", "play fred");
        fred.on("<12>", "e2e4");
        gina.on("P/e2-e4", "e7e5");
        fred.on("P/e7-e5", "");
        AppStart.click(o, R.id.online_sidebar_observe);
        ObserveFragment f = (ObserveFragment) o.getSupportFragmentManager().findFragmentByTag("observe");
        waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == 1);
        f.getListView().performItemClick(null, 0, 0);
        OnlinePlayActivity p = board(o);
        waitFor(() -> p.game.moves.length == 2 && p.game.moves[0] != null);
        // At 3 0, over a second spent on Nf3 leaves white under 179 s, so the board shows at most
        // 178000.
        Thread.sleep(1100);
        fred.on(null, "g1f3");
        fen(p, NF3);
        assertTrue(p.boardView.whiteTime <= 178000);

        p.onGoBack();
        fen(p, E5);
        // White's clock after e4 is the full 180000, because a side's first move takes no time.
        assertEquals(180000, p.boardView.whiteTime);
        gina.on(null, "b8c6");
        until(() -> p.game.plyCount == 4);
        // b8c6 arrives while the viewer is stepped back, and the shown position stays where it
        // was.
        fen(p, E5);
        p.onGoToStart();
        fen(p, START);
        p.onGoForward();
        fen(p, E4);
        menu(p, R.id.menu_analysis);
        assertTrue(p.analysisEnabled && p.engine.thinking);
        menu(p, R.id.menu_analysis);
        p.onGoToEnd();
        fen(p, "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R");

        fred.on(null, "resign");
        until(() -> p.game.state == 6);
        // Following white makes the next game fred plays open for erin as an observer, relation 0.
        menu(p, R.id.menu_follow_white);
        fred.on(null, "seek 3 0");
        gina.on("fred (++++) seeking", "play fred");
        OnlinePlayActivity q = board(o);
        assertEquals(0, q.game.relation);
        q.onExit();
        assertTrue(q.isFinishing());
        // After the exit, later moves in the followed game must leave the shared game state at 4.
        Thread.sleep(300);
        fred.on(null, "e2e4");
        gina.on("P/e2-e4", "");
        Thread.sleep(300);
        assertEquals(4, o.gameState.state);
    }
}

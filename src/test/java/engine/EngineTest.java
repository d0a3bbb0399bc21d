/*
 * Plays and analyses against a chess engine through the offline board screen under Robolectric,
 * and also covers PGN export and choosing engines in the settings. Each test writes the
 * preferences it needs, such as the opponent and the engine paths, before start() and offline()
 * open the board. Engine output arrives on other threads, so await polls for up to about 10 s
 * while idling the main looper. The helpers menu, ok and move each return only after the UI work
 * they post has run.
 */
package engine;

import static org.junit.Assert.*;
import static com.talvafen.android.AppStart.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.talvafen.android.R;
import com.talvafen.android.TalvaFenActivity;
import com.telbeza.chess.GaugeButton;
import com.telbeza.chess.OfflinePlayActivity;
import com.telbeza.chess.engine.EnginesActivity;
import com.telbeza.chess.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import notation.MoveParser;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // 200 parks of 50 ms each bound the wait to about 10 s, and the assert after the loop
            // fails the test on timeout.
            LockSupport.parkNanos(50_000_000);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static OfflinePlayActivity offline(TalvaFenActivity start) {
        click(start, R.id.sidebar_offline);
        return next(start, OfflinePlayActivity.class);
    }

    static void menu(OfflinePlayActivity a, int id) {
        // The menu button is clicked first so that popupMenu holds the menu whose item is then
        // handed straight to the listener.
        click(a, R.id.ButtonMenu);
        a.onMenuItemClick(a.popupMenu.getMenu().findItem(id));
    }

    static void ok(AlertDialog d) {
        // -1 is AlertDialog.BUTTON_POSITIVE; idling runs whatever the click posts.
        d.getButton(-1).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void move(OfflinePlayActivity a, String uci) {
        // Parses UCI text such as "e2e4" against the current board and passes it on as if the user
        // had made that move.
        a.onUserMove(MoveParser.parseMove(a.board, uci, true));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void engineMatesThenNewGameAnswersAndTakesBack() {
        // After 1. f3 e5 2. g4 the engine, black, mates.
        prefs().edit().putString("opponent", "blacks")
                .putString("pgn", "[FEN \"rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq - 0 2\"]\n\n*\n").commit();
        // With opponent "blacks" the engine plays black, and the stored PGN's start position has
        // black to move, so the engine moves first.
        OfflinePlayActivity a = offline(start());
        assertTrue(a.boardView.blackName.startsWith("Stockfish"));
        // A result of -1 is expected to come with "0-1" after the mating move in the PGN text.
        await(() -> a.board.getGameResult() == -1);
        assertTrue(a.pgnText.contains("Qh4# 0-1"));

        menu(a, R.id.menu_new);
        View v = a.newGameView;
        assertEquals(View.VISIBLE, v.findViewById(R.id.NewGameElo).getVisibility());
        ((Spinner) v.findViewById(R.id.NewGameLevel)).setSelection(0);
        ((Spinner) v.findViewById(R.id.NewGameElo)).setSelection(0);
        ok(a.newGameDialog);
        // Choosing index 0 in both spinners is expected to store "1400" as the elo preference.
        assertEquals("1400", prefs().getString("elo", null));
        assertEquals(0, a.board.moveCount);
        move(a, "e2e4");
        await(() -> a.board.moveCount == 2);
        // One Back undoes both the engine's answer and the user's move, bringing the count from 2
        // to 0 and removing e4 from the PGN.
        click(a, R.id.ButtonBack);
        assertEquals(0, a.board.moveCount);
        assertFalse(a.pgnText.contains("e4"));
    }

    @Test
    public void exportsPgnToFileAndShare() throws Exception {
        // With two human players no engine answers, so the PGN holds only 1. e4.
        prefs().edit().putString("opponent", "humans").commit();
        OfflinePlayActivity a = offline(start());
        move(a, "e2e4");
        menu(a, R.id.menu_pgn);
        a.pgnView.findViewById(R.id.PgnSaveFile).performClick();
        String name = ((TextView) a.pgnView.findViewById(R.id.PgnFileName)).getText().toString();
        ok(a.pgnDialog);
        // The save button fills in a file name, and OK writes the PGN under that name in external
        // storage.
        assertTrue(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), name).toPath())).contains("1. e4 *"));

        menu(a, R.id.menu_pgn);
        a.pgnView.findViewById(R.id.PgnEmail).performClick();
        name = ((TextView) a.pgnView.findViewById(R.id.PgnFileName)).getText().toString();
        ok(a.pgnDialog);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Sharing goes through a chooser whose EXTRA_INTENT carries the actual intent. That
        // intent's stream is a content URI naming the same file, which is written to the cache
        // directory.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.telbeza.chess/cache/" + name, uri.toString());
        assertTrue(new String(Files.readAllBytes(new File(a.getCacheDir(), name).toPath())).contains("1. e4 *"));
    }

    @Test
    public void analysisShowsScoreAndBestMove() {
        prefs().edit().putString("opponent", "humans").putString("mark_style", "square").commit();
        OfflinePlayActivity a = offline(start());
        assertEquals("square", a.boardView.markStyle);
        move(a, "e2e4");
        menu(a, R.id.menu_analysis);
        GaugeButton gauge = a.findViewById(R.id.Gauge);
        // Black to move: the best move is black's, and white's edge shows as a positive score.
        await(() -> a.boardView.markedMove != 0 && gauge.value > 0);
        // Bits 6 to 11 of markedMove give a square index. A lowercase piece on that square means
        // the suggested move is black's.
        assertTrue(Character.isLowerCase(a.board.pieceAt((a.boardView.markedMove >>> 6) & 63)));
        move(a, "e7e5");
        // After black answers e7e5, the suggestion is expected to move a white piece.
        await(() -> a.boardView.markedMove != 0 && Character.isUpperCase(a.board.pieceAt((a.boardView.markedMove >>> 6) & 63)));
        menu(a, R.id.menu_analysis);
        // A second click on the analysis menu turns analysis off, which clears both the mark and
        // the gauge.
        assertEquals(0, a.boardView.markedMove);
        assertEquals(0, gauge.value, 0);
    }

    static void openLink(PreferenceActivity p, String key) {
        ((PreferenceFragmentCompat) p.getSupportFragmentManager().findFragmentById(R.id.Fragment)).findPreference(key).performClick();
    }

    @Test
    public void engineChosenInSettingsPlaysAndAnalyses() {
        String none = "/nonexistent/engine";
        prefs().edit().putString("opponent", "blacks").putString("engine_path", none).putString("analysis_engine_path", none).commit();
        TalvaFenActivity start = start();
        OfflinePlayActivity a = offline(start);
        // A path to no existing engine leaves the board without the engine name the default path
        // gives.
        assertFalse(a.boardView.blackName.startsWith("Stockfish"));
        menu(a, R.id.menu_settings);
        PreferenceActivity p = next(a, PreferenceActivity.class);
        openLink(p, "engines");
        EnginesActivity e = next(p, EnginesActivity.class);
        ListView list = e.findViewById(android.R.id.list);
        // Two entries are expected, with the default engine first. Clicking that entry stores
        // Engine.DEFAULT_PATH as engine_path, and a board opened afterwards plays with it.
        assertEquals(2, list.getCount());
        assertTrue(list.getItemAtPosition(0).toString().startsWith("Stockfish"));
        list.performItemClick(null, 0, 0);
        assertEquals(Engine.DEFAULT_PATH, prefs().getString("engine_path", null));
        assertTrue(offline(start).boardView.blackName.startsWith("Stockfish"));

        // The settings activity p is still used after a board was opened from the start screen.
        // Its analysis link opens EnginesActivity in analysisMode 1, so a click there writes
        // analysis_engine_path instead.
        openLink(p, "analysis_engines");
        e = next(p, EnginesActivity.class);
        assertEquals(1, e.analysisMode);
        ((ListView) e.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        assertEquals(Engine.DEFAULT_PATH, prefs().getString("analysis_engine_path", null));
    }
}

package ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.snackbar.Snackbar;
import com.talvafen.android.R;
import com.telbeza.chess.GaugeButton;
import com.telbeza.chess.OfflinePlayActivity;
import com.telbeza.chess.db.DbPositionStatsActivity;
import com.telbeza.chess.preference.PreferenceActivity;

import java.util.Arrays;
import java.util.List;

import base.BaseActivity;
import chess.Board;
import engine.Engine;
import notation.MoveParser;

/**
 * The board screen: the board with its players, clocks and controls, the game model, the engine
 * and a handler whose messages go to handleMessage. The controls call the GameActionListener
 * callbacks the subclass implements; the back key calls onExit.
 */
public abstract class BaseGameActivity extends BaseActivity implements GameActionListener {
	public Board board;
	public BoardView boardView;
	public SharedPreferences prefs;
	public PopupMenu popupMenu;
	public Engine engine;
	/**
	 * Bound to the main looper, so handleMessage and posted updates run on the main thread
	 * whichever thread posts them.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			BaseGameActivity.this.handleMessage(msg);
		}
	};
	/** Set before super.onCreate for the board editor: spare pieces, no move rules. */
	public boolean editMode;
	/** While set, refresh redraws the clocks every second. */
	public boolean autoRefresh = true;
	public boolean analysisEnabled;
	/** Set on resume: the next refresh rereads the settings through updateControls. */
	public boolean updatePending;
	public boolean soundEnabled, vibrationEnabled;
	/** Set when the end of the game should be shown by showResult or showSummary. */
	public boolean showEndgame;
	/**
	 * A single instance, so that removeCallbacks finds the refresh still pending.
	 */
	public Runnable refresher = this::refresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.board_screen);
		board = new Board();
		boardView = new BoardView(this, this);
		// showCaptured is the setup-mode flag: spare pieces are shown and there is no chess.Board
		// for legal moves.
		boardView.showCaptured = editMode;
		boardView.chessBoard.setupMode = editMode;
		engine = new Engine(this);
		findViewById(R.id.ButtonStart).setOnClickListener(v -> onGoToStart());
		findViewById(R.id.ButtonBack).setOnClickListener(v -> onGoBack());
		findViewById(R.id.ButtonForward).setOnClickListener(v -> onGoForward());
		findViewById(R.id.ButtonEnd).setOnClickListener(v -> onGoToEnd());
		findViewById(R.id.ButtonMenu).setOnClickListener(v -> onMenuAction(v));
		findViewById(R.id.Gauge).setOnClickListener(v -> toggleAnalysis());
		boardView.topName.setOnClickListener(v -> {
			// With white at the bottom, the top name is black's.
			if (boardView.whiteAtBottom) fingerBlack(); else fingerWhite();
		});
		boardView.bottomName.setOnClickListener(v -> {
			if (boardView.whiteAtBottom) fingerWhite(); else fingerBlack();
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The settings may have changed while the screen was away, so they are reread.
		updatePending = true;
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the one-second redraw while the screen is hidden; onResume's refresh starts it
		// again.
		handler.removeCallbacks(refresher);
	}

	@Override
	public void onDestroy() {
		engine.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		onExit();
	}

	/** Messages sent to handler, on the main thread. */
	public void handleMessage(Message msg) {
	}

	/** After a move was played on board: sound and vibration if notify. */
	public void onMovePlayed(Board board, int move, boolean notify) {
		if (!notify)
			return;
		if (soundEnabled)
			playSound(1);
		if (vibrationEnabled)
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(40);
	}

	/** 1: a move. */
	public void playSound(int sound) {
		((AudioManager) getSystemService(AUDIO_SERVICE)).playSoundEffect(
				sound == 1 ? AudioManager.FX_KEY_CLICK : AudioManager.FX_KEYPRESS_STANDARD, -1);
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/** Rereads the sound and vibration settings and redraws the board. */
	public void updateControls() {
		updatePending = false;
		// Defaults are sound on and vibration off.
		soundEnabled = prefs.getBoolean("sound", true);
		vibrationEnabled = prefs.getBoolean("vibration", false);
		boardView.markStyle = prefs.getString("mark_style", "arrow");
		boardView.refresh();
	}

	public void refresh() {
		if (updatePending)
			updateControls();
		else
			boardView.refresh();
		// The pending refresh is dropped first, so repeated calls keep a single one-second timer.
		handler.removeCallbacks(refresher);
		if (autoRefresh)
			handler.postDelayed(refresher, 1000);
	}

	/** Opens the offline game on the current position; it starts from the saved "pgn". */
	public void playPosition() {
		// The saved game is this position with no moves and the result "*". All three times are
		// reset to 0.
		prefs.edit()
				.putString("pgn", "[FEN \"" + board.getFen() + "\"]\n\n*\n")
				.putLong("whiteTime", 0)
				.putLong("blackTime", 0)
				.putLong("lastTime", 0)
				.apply();
		startActivity(new Intent(this, OfflinePlayActivity.class));
	}

	/** Asks the engine for the best move of the shown position; onEngineMove marks it. */
	public void startAnalysis() {
		// A running search is stopped before the new one starts.
		if (engine.thinking)
			engine.stop();
		engine.thinking = true;
		// The search starts from the shown position, not from board's.
		engine.fen = boardView.getFen();
		engine.moves = "";
		engine.new SearchThread().start();
	}

	public void toggleAnalysis() {
		analysisEnabled = !analysisEnabled;
		if (analysisEnabled) {
			startAnalysis();
		} else {
			engine.stop();
			((GaugeButton) findViewById(R.id.Gauge)).setValue(0);
			boardView.markedMove = 0;
			boardView.refresh();
		}
	}

	/** An engine's output line, from the engine's thread: while analysing, its score and best move are shown. */
	public void onEngineInfo(String line) {
		final List<String> t = Arrays.asList(line.split(" "));
		final int s = t.indexOf("score"), pv = t.indexOf("pv");
		// Only lines that hold both a score and a move after "pv" are used.
		if (s < 0 || pv < 0 || pv + 1 >= t.size())
			return;
		// The score is in pawns for the side to move; a mate puts the gauge at its end.
		int n = Integer.parseInt(t.get(s + 2));
		// "score cp 35" gives 0.35. "score mate -3" gives -15.
		final float score = t.get(s + 1).equals("mate") ? Math.signum(n) * 15 : n / 100f;
		handler.post(() -> {
			// A move that does not parse in the shown position (0) is dropped, leaving the gauge
			// and mark unchanged.
			int move = analysisEnabled && boardView.position != null ? MoveParser.parseMove(boardView.position, t.get(pv + 1), true) : 0;
			if (move == 0)
				return;
			((GaugeButton) findViewById(R.id.Gauge)).setValue(boardView.whiteToMove ? score : -score);
			boardView.markedMove = move;
			boardView.refresh();
		});
	}

	/** The engine's bestmove in UCI, from the engine's thread. */
	public void onEngineMove(final String move) {
		handler.post(() -> {
			// Analysis may have been switched off after the engine answered.
			if (!analysisEnabled || boardView.position == null)
				return;
			boardView.markedMove = MoveParser.parseMove(boardView.position, move, true);
			boardView.refresh();
		});
	}

	/** The menu button; subclasses show their menu. */
	public void onMenuAction(View anchor) {
	}

	/** The menu items every board screen shares. */
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, PreferenceActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.menu_analysis) {
			toggleAnalysis();
			return true;
		}
		if (item.getItemId() == R.id.menu_db_search_position) {
			startActivity(new Intent(this, DbPositionStatsActivity.class).putExtra("fen", board.getFen()));
			return true;
		}
		return false;
	}

	/** The result of the user's own game. */
	public void showResult() {
		showEndgame = false;
		Snackbar.make(findViewById(R.id.root), resultText(), Snackbar.LENGTH_LONG).show();
	}

	/** The players and result of a game the user watched. */
	public void showSummary() {
		showEndgame = false;
		Snackbar.make(findViewById(R.id.root), boardView.whiteName + " - " + boardView.blackName + "\n" + resultText(),
				Snackbar.LENGTH_LONG).show();
	}

	public String resultText() {
		// 1 is a white win, -1 a black win and 99 a draw. Any other value shows the game info
		// text.
		switch (board.getGameResult()) {
		case 1: return getString(R.string.endgame_white_wins);
		case -1: return getString(R.string.endgame_black_wins);
		case 99: return getString(R.string.endgame_draw);
		}
		return getString(R.string.game_info);
	}
}

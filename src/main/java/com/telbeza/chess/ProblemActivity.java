/*
 * Runs the chess-problem screen. Board moves, navigation buttons, menu items and dialog buttons
 * each post a numbered message, and handleMessage changes the board, moveIndex and state before
 * redrawing the view and passing any played move to onMovePlayed. Loading picks a raw resource and
 * a problem count from the level preference, wraps the problem number and parses the chosen PGN
 * text. The solution is replayed by message 3, which reschedules itself every 1500 ms until
 * setState cancels it. The PGN text and clock times go to SharedPreferences on pause and are read
 * back in onResume, which then loads a new problem (message 5) or rebuilds the stored one (message
 * 6).
 */
package com.telbeza.chess;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.talvafen.android.R;

import chess.Board;
import navigation.MoveNavigator;
import notation.MoveParser;
import pgn.GameInfo;
import pgn.GameNode;
import pgn.GameParser;
import pgn.MoveNode;
import ui.BaseGameActivity;
import ui.GameActionListener;

/**
 * Shows chess problems read from a raw PGN resource, one per difficulty level. All work runs
 * through handler messages handled in handleMessage, so each user action is applied in order on
 * the handler's thread.
 */
public class ProblemActivity extends BaseGameActivity implements GameActionListener, DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * PGN text of the current problem. It is saved under "problemPgn" plus the level name, so each
	 * level resumes its own problem; null makes onResume load one by number instead.
	 */
	public String problemPgn;
	/**
	 * One-based problem number; readGame receives it minus one.
	 */
	public int problemNumber;
	/**
	 * Upper bound for wrapping the problem number: 5 for easy and medium, 4 for hard. It is also
	 * shown in the go-to dialog.
	 */
	public int problemCount;
	public View goToProblemView;
	// 0: loading, 1: playing, 2: showing the solution, 3: solution finished, 4: the reply to a
	// right move is due
	public int state;
	public GameInfo problem;
	/**
	 * Position in problem.moves, as returned by MoveNavigator; 0 is the start position.
	 */
	public int moveIndex;
	public ProgressDialog loadingDialog;
	public String problemInfoText;
	public AlertDialog playPositionDialog;
	public AlertDialog goToProblemDialog;
	/**
	 * Read from "problem_play" (default true). When true, a right move is followed by the
	 * automatic reply.
	 */
	public boolean playEnabled;
	public boolean showInfo;

	public ProblemActivity() {
		moveIndex = 0;
	}

	@Override
	public void handleMessage(Message msg) {
		// Stays 0 unless the player entered a move or one was made on the board. Only a nonzero value makes the
		// handler pass it to onMovePlayed after the view is refreshed.
		int playerMove = 0;
		switch (msg.what) {
			case 1: // move made by the player
				// Once moveIndex reaches the end of the move list, the player's move is ignored
				// and playerMove stays 0.
				if (moveIndex < problem.moves.size()) {
					playerMove = msg.arg1;
					int correctMove = 0;
					// Skips GameNode entries that are not moves and parses the first move against
					// the current board, so it can be compared with msg.arg1 as an encoded int. If
					// no move is left, correctMove stays 0.
					for (int i = moveIndex; i < problem.moves.size(); i++) {
						GameNode move = problem.moves.get(i);
						if (move instanceof MoveNode) {
							correctMove = MoveParser.parseMove(board, ((MoveNode) move).san, true);
							break;
						}
					}
					if (playerMove == correctMove) {
						showToast(R.string.problem_right);
						// Plays the expected move on the board. With playEnabled, the reply is
						// then shown 1500 ms later by the scheduled step, which gives the move back
						// to the solver.
						moveIndex = MoveNavigator.goForward(board, problem, moveIndex);
						// Uses the move as the navigator played it, so onMovePlayed receives the
						// board's own last move.
						playerMove = board.getLastMove();
						if (playEnabled) {
							state = 4;
							scheduleAdvance(false);
						}
					} else {
						// The board is not changed here, so the refresh after the switch redraws
						// the unchanged position.
						showToast(R.string.problem_not_right);
					}
				}
				break;
			case 2: // show the solution from the start
				// Cancels any pending step before restarting. scheduleAdvance(true) then posts the
				// first step at once.
				setState(2);
				MoveNavigator.goToStart(board, problem);
				moveIndex = 0;
				scheduleAdvance(true);
				break;
			case 3: // next step of the solution
				// Stops one short of the list size, so the last step sets state 3 and no further
				// step message is scheduled. The reply to a right move (state 4) is one step, and
				// the solver is on move again.
				if ((state == 2 || state == 4) && moveIndex < problem.moves.size() - 1) {
					moveIndex = MoveNavigator.goForward(board, problem, moveIndex);
					playerMove = board.getLastMove();
					if (state == 4)
						state = 1;
					// After a state 4 reply the state is already 1, so nothing is posted. In state
					// 2 the next step is posted 1500 ms later.
					scheduleAdvance(false);
				} else {
					state = 3;
				}
				break;
			case 8: // one move forward
				// setState(1) removes pending step messages, so manual navigation stops any
				// solution playback.
				setState(1);
				moveIndex = MoveNavigator.goForward(board, problem, moveIndex);
				playerMove = board.getLastMove();
				break;
			case 7: // one move back
				setState(1);
				moveIndex = MoveNavigator.goBack(board, problem, moveIndex);
				break;
			case 9: // back to the start position
				setState(1);
				MoveNavigator.goToStart(board, problem);
				moveIndex = 0;
				break;
			case 10: // forward to the last move
				setState(1);
				moveIndex = MoveNavigator.goToEnd(board, problem);
				break;
			case 11: // play a game from the current position
				playPosition();
				// Returns before the common redraw and onMovePlayed call.
				return;
			case 4: // next problem
			case 5: // load the selected problem number
				// State 0 cancels pending solution steps while the new problem loads.
				setState(0);
				loadingDialog.show();
				// Message 5 keeps problemNumber as set by the go-to dialog or preferences; message
				// 4 moves to the next one.
				if (msg.what != 5) {
					problemNumber++;
				}
				loadingDialog.show();
				// Any level other than "medium" or "hard", including the default, uses the easy
				// set.
				String level = prefs.getString("problem_level", "easy");
				int resource = 0;
				String preference = null;
				if ("medium".equals(level)) {
					resource = R.raw.problems_medium;
					problemCount = 5;
					preference = "problem_number_medium";
				} else if ("hard".equals(level)) {
					resource = R.raw.problems_hard;
					problemCount = 4;
					preference = "problem_number_hard";
				} else {
					resource = R.raw.problems_easy;
					problemCount = 5;
					preference = "problem_number_easy";
				}
				// The number wraps around in both directions. For example, with 5 easy problems,
				// 6 becomes 1 and 0 becomes 5.
				if (problemNumber < 1) {
					problemNumber = problemCount;
				}
				if (problemNumber > problemCount) {
					problemNumber = 1;
				}
				// The wrapped number is stored per level, so onResume returns to the same problem.
				SharedPreferences.Editor e = prefs.edit();
				e.putInt(preference, problemNumber);
				e.apply();
				try {
					// If reading fails, problemPgn keeps its previous value and case 6 parses
					// that.
					problemPgn = MoveNavigator.readGame(getResources().openRawResource(resource), problemNumber - 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				moveIndex = 0;
				boardView.lastTime = System.currentTimeMillis();
				boardView.whiteTime = 0L;
				boardView.blackTime = 0L;
				// falls through to set up the loaded problem
			case 6: // set up the current problem
				// Rebuilds the problem from problemPgn and sets the board from its FEN. The flag
				// passed to setWhiteAtBottom is whether White is to move.
				setState(1);
				problem = GameParser.parse(problemPgn);
				board.setFen(problem.fen, null);
				boardView.whiteName = problem.white;
				boardView.blackName = problem.black;
				boardView.setWhiteAtBottom(board.isWhiteToMove());
				// The info text holds the problem number, the players, the event and round, the
				// site and date, the task line, and the "find" prompt.
				StringBuilder b = new StringBuilder();
				String problemInfo = null;
				b.append(getString(R.string.problem_number)).append(" ").append(String.valueOf(problemNumber)).append("\n");
				b.append(problem.white).append(" - ").append(problem.black).append("\n");
				b.append(problem.event != null ? problem.event : "").append(" ");
				b.append(problem.round != null ? problem.round : "").append("\n");
				b.append(problem.site != null ? problem.site : "").append(" ").append(problem.date).append("\n");
				// The task line depends on the result and the side to move. For example, "1-0"
				// with Black to move matches no branch and gets the generic text.
				if ("1-0".equals(problem.result) && board.isWhiteToMove()) {
					problemInfo = getResources().getText(R.string.problem_white_win).toString();
				} else if ("0-1".equals(problem.result) && !board.isWhiteToMove()) {
					problemInfo = getResources().getText(R.string.problem_black_win).toString();
				} else if ("1/2-1/2".equals(problem.result) && board.isWhiteToMove()) {
					problemInfo = getResources().getText(R.string.problem_white_draw).toString();
				} else if ("1/2-1/2".equals(problem.result) && !board.isWhiteToMove()) {
					problemInfo = getResources().getText(R.string.problem_black_draw).toString();
				} else {
					problemInfo = "Find Best Move";
				}
				b.append(problemInfo).append("\n");
				b.append(getResources().getText(R.string.problem_find));
				problemInfoText = b.toString();
				// Closes the loading dialog opened by onCreate or by case 4/5.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (showInfo) {
					showInfoToast();
				}
				break;
			default:
				break;
		}
		// Every case except 11 ends here, so each message, even an ignored move, redraws the board
		// from its current position.
		boardView.resetState();
		boardView.setPosition(board.getFen(), board.getLastMove(), 0, state == 1, true);
		if (analysisEnabled) startAnalysis();
		// The clock reference time restarts only while the solver is playing.
		if (state == 1) {
			boardView.lastTime = System.currentTimeMillis();
		}
		if (playerMove != 0) {
			onMovePlayed(board, playerMove, true);
		}
		if (updatePending) {
			updateControls();
		}
	}

	public final void savePreferences() {
		SharedPreferences.Editor e = prefs.edit();
		// The PGN is saved per level, but the three clock values share one set of keys across
		// levels.
		e.putString("problemPgn" + prefs.getString("problem_level", "easy"), problemPgn);
		e.putLong("problemWhiteTime", boardView.whiteTime);
		e.putLong("problemBlackTime", boardView.blackTime);
		e.putLong("problemLastTime", boardView.lastTime);
		e.apply();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog stays up until case 6 dismisses it or onPause does.
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		loadingDialog.show();
		state = 0;
		boardView.problemMode = true;
		// The start position is shown while in the loading state until the handler sets up the
		// problem.
		boardView.setPosition(Board.START_FEN, 0, 0, false, true);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// The builder is reused, so goToProblemDialog keeps the non-cancelable setting and the
		// yes/no buttons sent to this listener. Its message is cleared and its view replaced.
		b.setCancelable(false);
		b.setPositiveButton(R.string.dialog_yes, this);
		b.setNegativeButton(R.string.dialog_no, this);
		b.setTitle(R.string.menu_problem_play_position);
		b.setMessage(R.string.problem_play_position);
		playPositionDialog = b.create();
		goToProblemView = LayoutInflater.from(this).inflate(R.layout.problem_go, null);
		b.setView(goToProblemView);
		b.setMessage(null);
		b.setTitle(R.string.menu_problem_go);
		goToProblemDialog = b.create();
	}

	@Override
	public void onMenuAction(View anchor) {
		// The popup is built on first use and then reused.
		if (popupMenu == null) {
			popupMenu = new PopupMenu(this, anchor);
			popupMenu.getMenuInflater().inflate(R.menu.problem, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(this);
		}
		popupMenu.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// If prefs is null, the fields keep their values and the choice below depends on the
		// current problemPgn.
		if (prefs != null) {
			problemPgn = prefs.getString("problemPgn" + prefs.getString("problem_level", "easy"), null);
			boardView.whiteTime = prefs.getLong("problemWhiteTime", 0L);
			boardView.blackTime = prefs.getLong("problemBlackTime", 0L);
			boardView.lastTime = prefs.getLong("problemLastTime", 0L);
			playEnabled = prefs.getBoolean("problem_play", true);
			showInfo = prefs.getBoolean("problem_show_info", true);
			String level = prefs.getString("problem_level", "easy");
			String preference = null;
			if ("medium".equals(level)) {
				problemCount = 5;
				preference = "problem_number_medium";
			} else if ("hard".equals(level)) {
				problemCount = 4;
				preference = "problem_number_hard";
			} else {
				problemCount = 5;
				preference = "problem_number_easy";
			}
			// Falls back to problem 1 when no number is stored for this level.
			problemNumber = prefs.getInt(preference, 1);
		}

		if (problemPgn == null) {
			handler.sendMessage(Message.obtain(handler, 5));
		} else {
			handler.sendMessage(Message.obtain(handler, 6));
		}
	}

	public final void showInfoToast() {
		Toast t = Toast.makeText(getApplicationContext(), problemInfoText, Toast.LENGTH_LONG);
		t.setGravity(Gravity.TOP, 0, 0);
		t.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// Cancels pending solution steps; playback does not resume after the pause.
		setState(1);
		savePreferences();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		savePreferences();
	}

	@Override
	public void onGoToEnd() {
		handler.sendEmptyMessage(10);
	}

	@Override
	public void onGoBack() {
		handler.sendEmptyMessage(7);
	}

	@Override
	public void fingerWhite() {

	}

	@Override
	public void onUserMove(int move) {
		// arg1 carries the encoded move; arg2 is unused.
		handler.sendMessage(Message.obtain(handler, 1, move, 0));
	}

	@Override
	public void onExit() {
		boardView.resetState();
		finish();
	}

	@Override
	public void onGoToStart() {
		handler.sendEmptyMessage(9);
	}

	/**
	 * Does nothing unless the state is 2 or 4. When soon is true, the step is posted at once.
	 */
	public void scheduleAdvance(boolean soon) {
		if (state == 2 || state == 4) {
			if (soon) {
				handler.sendMessage(Message.obtain(handler, 3));
			} else {
				// This is a fixed 1500 ms pause between solution moves. It is posted only while
				// state is 2 or 4, and setState removes it.
				handler.sendMessageAtTime(Message.obtain(handler, 3), SystemClock
						.uptimeMillis() + 1500);
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both dialogs share this listener and are told apart by identity; only the positive
		// button does anything.
		if (playPositionDialog.equals(dialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				handler.sendMessage(Message.obtain(handler, 11));
			}
		}
		if (goToProblemDialog.equals(dialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				try {
					// If parsing fails, problemNumber keeps its value. Out-of-range input is
					// wrapped by case 5: with 5 problems, 9 becomes 1 and -3 becomes 5.
					problemNumber = Integer.valueOf(((EditText) goToProblemView.findViewById(R.id.ProblemNumber)).getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(Message.obtain(handler, 5));
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_problem_next) {
			handler.sendMessage(Message.obtain(handler, 4));
			return true;
		}
		if (item.getItemId() == R.id.menu_problem_go) {
			((TextView) goToProblemView.findViewById(R.id.GoToProblemText)).setText(getString(R.string.problem_number) + " (1-" + problemCount + ")");
			((EditText) goToProblemView.findViewById(R.id.ProblemNumber)).setText(String.valueOf(problemNumber));
			goToProblemDialog.show();
			return true;
		}
		if (item.getItemId() == R.id.menu_problem_show) {
			showInfoToast();
			return true;
		}
		if (item.getItemId() == R.id.menu_problem_solution) {
			handler.sendMessage(Message.obtain(handler, 2));
			return true;
		}
		if (item.getItemId() == R.id.menu_problem_play_position) {
			playPositionDialog.show();
			return true;
		}
		return super.onMenuItemClick(item);
	}

	public void setState(int newState) {
		// Removing message 3 on every state change keeps a queued solution step from running
		// against a new state or problem.
		handler.removeMessages(3);
		this.state = newState;
	}

	@Override
	public void onGoForward() {
		handler.sendEmptyMessage(8);
	}

	@Override
	public void fingerBlack() {

	}
}

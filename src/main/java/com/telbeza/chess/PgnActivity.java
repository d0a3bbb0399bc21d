/*
 * Shows a game from a PGN source on a read-only board and steps through its moves. The source (a
 * file path or a content URI), the game number and the move number live in shared preferences:
 * onCreate and onActivityResult store a new source with both numbers reset to 0, and onResume
 * reads them back. Resume then either opens the game list, when a new source is pending, or starts
 * a PgnLoader thread behind a progress dialog. Navigation callbacks and the play-position dialog
 * post numbered messages that handleMessage turns into MoveNavigator calls and a board redraw.
 * onPause and onSaveInstanceState write the current position back.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.talvafen.android.R;

import chess.Board;
import ui.BaseGameActivity;
import ui.GameActionListener;
import game.PgnLoader;
import navigation.MoveNavigator;
import pgn.GameInfo;

public class PgnActivity extends BaseGameActivity implements GameActionListener, DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener {
	public GameInfo gameInfo;
	public String pgnFile, pgnContentUri;
	public AlertDialog playPositionDialog;
	public Toast infoToast;
	/**
	 * moveNumber counts the moves applied from the start position: start sets it to 0, and forward
	 * compares it with the size of the move list.
	 */
	public int gameNumber, moveNumber;
	public ProgressDialog progressDialog;
	/**
	 * Set when a new source arrives, so the next onResume opens the game list instead of loading;
	 * onResume clears it.
	 */
	public boolean pendingGameList = false;
	public String pgnData;

	/** The toast is built once for each game loaded. */
	public final void showGameInfo() {
		if (gameInfo == null)
			return;
		if (infoToast == null) {
			// Null round and site become empty strings, but event, date and result are
			// concatenated as they are.
			infoToast = Toast.makeText(getApplicationContext(), (gameInfo.event +
					" " + (gameInfo.round != null ? gameInfo.round : "") + "\n" +
					(gameInfo.site != null ? gameInfo.site : "") + " " +
					gameInfo.date + "\n" + gameInfo.result),
					Toast.LENGTH_LONG);
			infoToast.setGravity(Gravity.TOP, 0, 0);
		}
		infoToast.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Viewer mode with move input off allows only navigation; the start position shows until a
		// game is loaded.
		boardView.viewerMode = true;
		boardView.moveInputEnabled = false;
		boardView.setNavigationEnabled(true);
		boardView.clearPosition();
		boardView.setPosition(Board.START_FEN, 0, 0, false, false);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.dialog_yes, this);
		dialogBuilder.setNegativeButton(R.string.dialog_no, this);
		dialogBuilder.setTitle(R.string.menu_problem_play_position);
		dialogBuilder.setMessage(R.string.problem_play_position);
		playPositionDialog = dialogBuilder.create();

		// A file URI keeps only its path and a content URI keeps its whole string, and the other
		// field is nulled. The values must be saved now because onResume reloads all four fields
		// from preferences.
		if (getIntent() != null && getIntent().getScheme() != null && getIntent().getScheme().equals("file")) {
			pgnFile = getIntent().getData().getPath();
			pgnContentUri = null;
			gameNumber = 0;
			moveNumber = 0;
			savePosition();
			pendingGameList = true;
		}
		if (getIntent() != null && getIntent().getScheme() != null && getIntent().getScheme().equals("content")) {
			pgnContentUri = getIntent().getDataString();
			pgnFile = null;
			gameNumber = 0;
			moveNumber = 0;
			savePosition();
			pendingGameList = true;
		}
	}

	@Override
	public void onMenuAction(View v) {
		if (popupMenu == null) {
			popupMenu = new PopupMenu(this, v);
			popupMenu.getMenuInflater().inflate(R.menu.pgn, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(this);
		}
		popupMenu.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Times are zeroed because a viewed game has no clock.
		if (prefs != null) {
			pgnFile = prefs.getString("pgn_file", null);
			pgnContentUri = prefs.getString("pgn_content_uri", null);
			gameNumber = prefs.getInt("pgn_game_number", 0);
			moveNumber = prefs.getInt("pgn_move_number", 0);
			boardView.whiteTime = boardView.blackTime = boardView.lastTime = 0;
		}
		// The list activity saves the chosen game in the same preferences before finishing, so the
		// onResume after it returns loads that game. Request code 2 is not handled in
		// onActivityResult.
		if (pendingGameList) {
			startActivityForResult(new Intent(getApplicationContext(),
					PgnGameListActivity.class), 2);
			pendingGameList = false;
		} else {
			progressDialog = ProgressDialog.show(this, "", getResources()
					.getText(R.string.loading), true, true);
			new Thread(new PgnLoader(this)).start();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// -1 is checked before the null check, so the progress dialog closes even when no game was
		// loaded.
		if (msg.what == -1) {
			dismissProgress();
			return;
		}
		// All navigation is ignored until both a game and a board exist.
		if (gameInfo == null || board == null) {
			return;
		}
		boolean refreshBoard = false;
		// Last move to report after navigating, 0 for none
		int playedMove = 0;
		switch (msg.what) {
			case 5:
				moveNumber = MoveNavigator.goToEnd(board, gameInfo);
				refreshBoard = true;
				playedMove = board.getLastMove();
				break;
			case 3:
				moveNumber = MoveNavigator.goForward(board, gameInfo, moveNumber);
				refreshBoard = true;
				playedMove = board.getLastMove();
				// With 40 moves, a forward step that reaches moveNumber 40 shows the game info.
				if (moveNumber >= gameInfo.moves.size())
					showGameInfo();
				break;
			case 2:
				moveNumber = MoveNavigator.goBack(board, gameInfo, moveNumber);
				refreshBoard = true;
				break;
			case 1:
				// Case 1 ends a load: it replays the saved moveNumber, closes the progress dialog
				// and nulls the toast so the new game's info is built fresh.
				MoveNavigator.goToMove(board, gameInfo, moveNumber);
				dismissProgress();
				infoToast = null;
				showGameInfo();
				refreshBoard = true;
				break;
			case 6:
				// Returns early, so there is no redraw and no analysis restart.
				playPosition();
				return;
			case 4:
				MoveNavigator.goToStart(board, gameInfo);
				refreshBoard = true;
				moveNumber = 0;
				break;
		}
		if (refreshBoard) {
			boardView.whiteName = gameInfo.white;
			boardView.blackName = gameInfo.black;
			// A null or zero rating is shown as blank.
			boardView.whiteRating = gameInfo.whiteRating != null && gameInfo.whiteRating != 0 ? String
					.valueOf(gameInfo.whiteRating) : "";
			boardView.blackRating = gameInfo.blackRating != null && gameInfo.blackRating != 0 ? String
					.valueOf(gameInfo.blackRating) : "";
			boardView.setPosition(board.getFen(), board.getLastMove(), 0, false, false);
		}
		// Only end and forward report a played move. Back, start and load leave playedMove at
		// 0.
		if (playedMove != 0) onMovePlayed(board, playedMove, true);
		// Analysis restarts after every handled message except -1 and 6, which return earlier.
		if (analysisEnabled) startAnalysis();
	}

	public final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public final void savePosition() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pgn_file", pgnFile);
		edit.putString("pgn_content_uri", pgnContentUri);
		edit.putInt("pgn_game_number", gameNumber);
		edit.putInt("pgn_move_number", moveNumber);
		edit.apply();
	}

	@Override
	public void onUserMove(int move) {
	}

	@Override
	public void fingerWhite() {
	}

	@Override
	public void onGoToEnd() {
		// Callbacks only post codes (2 back, 3 forward, 4 start, 5 end); handleMessage does the
		// board work.
		handler.sendEmptyMessage(5);
	}

	@Override
	public void onGoBack() {
		handler.sendEmptyMessage(2);
	}

	@Override
	public void fingerBlack() {
	}

	@Override
	public void onGoForward() {
		handler.sendEmptyMessage(3);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the file manager. A new file replaces any content URI and sets
		// pendingGameList, so the game list opens on resume.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			pgnFile = (String) data.getExtras().get("com.telbeza.file");
			gameNumber = moveNumber = 0;
			pgnContentUri = null;
			savePosition();
			pendingGameList = true;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the Yes button of the play-position dialog posts message 6.
		if (playPositionDialog.equals(dialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE)
				handler.sendMessage(Message.obtain(handler, 6));
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_pgn_open) {
			startActivityForResult(new Intent(getApplicationContext(),
					FileManagerActivity.class), 1);
			return true;
		} else if (item.getItemId() == R.id.menu_pgn_gamelist) {
			startActivityForResult(new Intent(getApplicationContext(),
					PgnGameListActivity.class), 2);
			return true;
		} else if (item.getItemId() == R.id.menu_pgn_info) {
			showGameInfo();
			return true;
		} else if (item.getItemId() == R.id.menu_pgn_play_position) {
			playPositionDialog.show();
			return true;
		}
		return super.onMenuItemClick(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The progress dialog is closed so it does not outlive the paused activity.
		dismissProgress();
		savePosition();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		savePosition();
	}

	@Override
	public void onGoToStart() {
		handler.sendEmptyMessage(4);
	}

	@Override
	public void onExit() {
		finish();
	}
}

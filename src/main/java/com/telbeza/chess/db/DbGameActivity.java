/*
 * Shows one game fetched from a database web API as a view-only board that the user steps through
 * move by move. onCreate starts the HTTP request, and its handler reports back through
 * onGameLoaded or onLoadError. Those callbacks and the navigation callbacks only post a code to
 * the handler, so all game and board changes happen in handleMessage. offset is the shared cursor
 * into game.moves: each navigation step reads it and replaces it. onResume shows a progress dialog
 * until the game arrives, or reposts the loaded code if the game is already there.
 */
package com.telbeza.chess.db;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.talvafen.android.R;
import com.telbeza.chess.HttpUtils;

import pgn.GameInfo;
import navigation.MoveNavigator;
import ui.BaseGameActivity;
import ui.BoardView;
import ui.GameActionListener;

/**
 * Navigation callbacks only post message codes to the handler; handleMessage applies them once the
 * game and board exist. Codes: 1 loaded, 2 previous, 3 next, 4 start, 5 last, 6
 * play position, -1 load error.
 */
public class DbGameActivity extends BaseGameActivity
implements GameActionListener, GameLoader.GameListener, GameLoader.LoadListener, PopupMenu.OnMenuItemClickListener, DialogInterface.OnClickListener {
	public ProgressDialog progressDialog;
	public GameInfo game;
	public Toast infoToast;
	/**
	 * Number of moves applied from the start of the game. handleMessage replaces it with each
	 * MoveNavigator result, and code 1 replays the board to it.
	 */
	public int offset;
	public AlertDialog problemDialog;
	
	@Override
	public void onMenuAction(View v) {
		// The popup is built on the first tap and reused on later taps.
		if (null == popupMenu) {
			popupMenu = new PopupMenu(this, v);
			popupMenu.getMenuInflater().inflate(R.menu.db_game, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(this);
		}
		popupMenu.show();

	}
	public final void showGameInfo() {
		if (null == game)
			return;
		// The toast is built once from the game present at that moment, and later calls show the
		// same text again. A null round or site becomes an empty string, while event, date and
		// result are joined as they are.
		if (null == infoToast) {
			infoToast = Toast.makeText(getApplicationContext(),
			game.event + " " + (game.round != null ? game.round : "") + "\n" + (game.site != null ? game.site : "") + " " + game.date + "\n" + game.result,
			Toast.LENGTH_LONG);
			infoToast.setGravity(Gravity.TOP, 0, 0);
		}
		infoToast.show();
	}
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_pgn_info) {
			showGameInfo();
			return true;
		}
		if (item.getItemId() == R.id.menu_pgn_play_position) {
			// problemDialog is built in onCreate, and its buttons report to onClick.
			problemDialog.show();
			return true;
		}
		return super.onMenuItemClick(item);

	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// gameId is 0 when the intent carries no such extra.
		long gameId = getIntent().getLongExtra("gameId", 0);
		GameLoader loader = new GameLoader();
		
		// If building or sending the request throws, the failure is posted as code -1, which shows
		// an error toast and finishes the activity.
		try {
			// The web API's address is a preference; the default is the vendor's.
			HttpUtils.get(prefs.getString("db_api_url", "https://chess.vendor.example/api/db")+"/game/"+gameId,
					new GameResponseHandler(loader, this, this));
		} catch(Exception e) {
			this.onLoadError();
		}
		
		// Board input is turned off so the board only displays the game.
		boardView.moveInputEnabled = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog can only be closed with a button, and both buttons route to this activity's
		// onClick.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);
		builder.setTitle(R.string.menu_problem_play_position);
		builder.setMessage(R.string.problem_play_position);
		problemDialog = builder.create();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The dialog is indeterminate and cancelable. After a pause with the game loaded, code 1
		// replays the board to the stored offset.
		if (null == game)
			progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading), true, true);
		else {
			// game already loaded
			handler.sendEmptyMessage(1);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the reference makes case 1 in handleMessage and the next onPause skip the
		// dismissed dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	@Override
	public void handleMessage(Message msg) {
		// Messages arriving before the game or board exist are dropped, except the load error code.
		if (null == game && msg.what != -1)
			return;
		// This check also applies to the error code, so -1 is dropped while board is null.
		if (null == board)
			return;
		boolean updateBoard = false;
		int lastMove = 0;
		switch(msg.what) {
		case 3: // next move
			offset = MoveNavigator.goForward(board, game, offset);
			lastMove = board.getLastMove();
			updateBoard = true;
			// Reaching the end shows the game info. For example, with 40 moves, stepping to offset
			// 40 shows the result.
			if (offset >= game.moves.size())
				showGameInfo();
			break;
		case 2: // previous move
			offset = MoveNavigator.goBack(board, game, offset);
			updateBoard = true;
			break;
		case 5: // last move
			offset = MoveNavigator.goToEnd(board, game);
			lastMove = board.getLastMove();
			updateBoard = true;
			break;
		case 4: // start position
			// Going to the start restarts from offset 0 rather than keeping the old position.
			offset = 0;
			MoveNavigator.goToStart(board, game);
			updateBoard = true;
			break;
		case 1: // game loaded
			// offset is 0 on a fresh load, so this shows the start. After a resume it restores the
			// move the user was on.
			MoveNavigator.goToMove(board, game, offset);
			updateBoard = true;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			showGameInfo();
			break;
		case -1: // load error
			Toast t = Toast.makeText(this, R.string.db_search_error, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			// Returning skips the board refresh, which reads fields of game.
			finish();
			return;
		case 6: // play position
			// Returning skips the board refresh and the analysis restart.
			playPosition();
			return;
		}
		if (updateBoard) {
			BoardView view = this.boardView;
			view.whiteName = game.white;
			view.blackName = game.black;
			// A null or zero rating shows as an empty string, while 2450 shows as "2450".
			view.whiteRating = game.whiteRating == null || game.whiteRating == 0 ? "" : String.valueOf(game.whiteRating);
			view.blackRating = game.blackRating == null || game.blackRating == 0 ? "" : String.valueOf(game.blackRating);
			this.boardView.setPosition(board.getFen(), board.getLastMove(), 0, false, false);
		}
		// lastMove stays 0 for previous move and start position, so those skip onMovePlayed.
		if (lastMove != 0)
			onMovePlayed(board, lastMove, true);
		// Analysis restarts for the new position whenever it is enabled.
		if (analysisEnabled)
			startAnalysis();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the play-position dialog is handled here. A positive answer posts code 6, so
		// playPosition runs inside handleMessage.
		if (problemDialog.equals(dialog)) {
			if (DialogInterface.BUTTON_POSITIVE == which)
				handler.sendMessage(Message.obtain(handler, 6));
		}		
	}

	@Override
	public void onGoForward() {
		handler.sendEmptyMessage(3);
		
	}

	@Override
	public void onGoBack() {
		handler.sendEmptyMessage(2);
		
	}

	@Override
	public void onUserMove(int move) {
		// Do nothing
		
	}

	@Override
	public void onGoToEnd() {
		handler.sendEmptyMessage(5);		
	}

	@Override
	public void onGameLoaded(GameInfo game) {
		// game must be set before the code is posted, because handleMessage drops every code
		// except -1 while game is null.
		this.game = game;
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onLoadError() {
		handler.sendEmptyMessage(-1);
	}
	@Override
	public void onGoToStart() {
		handler.sendEmptyMessage(4);
	}
	@Override
	public void fingerWhite() {
		// Do nothing
	}
	@Override
	public void fingerBlack() {
		// Do nothing	
	}
	@Override
	public void onExit() {
		finish();
	}	
}

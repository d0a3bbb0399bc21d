/*
 * Shows one correspondence game from the game service and lets the user step through its moves and
 * submit a single move. onStart starts and binds the service. Once it is connected and the
 * activity is resumed, attachToGame routes the service's messages to this activity's handler and
 * asks for the game record. From then on, server events and user actions all arrive in
 * handleMessage as numbered messages. When the record arrives, it is parsed into gameInfo and the
 * board jumps to the last position. The navigation codes move the board through MoveNavigator, and
 * a submitted move is sent as a command sequence, after which the activity closes.
 */
package com.talvafen.android.correspondence;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationManagerCompat;

import com.talvafen.android.TalvaFenService;
import com.talvafen.android.R;
import com.telbeza.chess.GameService;
import com.telbeza.chess.OnlineConsoleActivity;

import online.App;
import ui.BaseGameActivity;
import ui.BoardController;
import ui.GameActionListener;

import navigation.MoveNavigator;

import online.ExaminedGameState;

import pgn.GameInfo;
import pgn.GameParser;

public class CorrespondencePlayActivity extends BaseGameActivity implements
		GameActionListener, DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * Read from the intent, defaulting to 0. It appears in every game command and in the
	 * notification id cancelled in attachToGame.
	 */
	public int gameId;
	/**
	 * Defaults to 4 when the intent has no status, and canPlay in handleMessage requires exactly
	 * 4.
	 */
	public int gameStatus;
	/**
	 * Stays null until handleMessage parses the record, so fingerWhite, fingerBlack and the board
	 * refresh depend on that message having arrived.
	 */
	public GameInfo gameInfo;
	/**
	 * Index of the shown position in gameInfo.moves, moved by the navigation messages and reset to
	 * 0 by go-to-start.
	 */
	public int moveNumber;
	
	/**
	 * Static, so it is shared by every instance of this activity and survives after one is
	 * destroyed. attachToGame replaces it each time.
	 */
	public static ExaminedGameState currentGame;
	public BoardController onlineController;
	public GameService chessService;
	/**
	 * Set when onResume runs before the service is connected, so that onServiceConnected attaches
	 * to the game as soon as the binder arrives.
	 */
	public boolean resumePending = false;
	public boolean serviceBound = false;
	
	public AlertDialog resignDialog;
	public AlertDialog abortDialog;
	public AlertDialog drawDialog;
	
	public ServiceConnection serviceConnection = new ServiceConnection() {
		
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Assumes the bound service hands out a GameService.LocalBinder, which holds for the
			// service class that onStart binds.
			GameService.LocalBinder binder = (GameService.LocalBinder) service;
			chessService = binder.getService();
			serviceBound = true;
			
			if(resumePending)
				attachToGame();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		gameId = getIntent().getIntExtra("gameId", 0);
		gameStatus = getIntent().getIntExtra("gameStatus", 4);
		boardView.showInitialMessage = false;
		
		onlineController = new BoardController();
		onlineController.setListener(this);
		
		// One builder is reused for all three dialogs. Each create() call takes the title and
		// message set just before it, and all three share this activity as their yes/no listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);
		builder.setTitle(getResources().getString(R.string.online_resign_title));
		builder.setMessage(R.string.online_resign_message);
		resignDialog =builder.create();
		
		builder.setTitle(getResources().getString(R.string.online_abort_title));
		builder.setMessage(R.string.online_abort_message);
		abortDialog =builder.create();
		
		builder.setTitle(getResources().getString(R.string.online_draw_title));
		builder.setMessage(R.string.online_draw_message);
		drawDialog =builder.create();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		boardView.active = true;
		onlineController.showPopups = prefs.getBoolean("online_popups", true);
		
		// serviceBound is still true only when the activity was paused without being stopped, so
		// the binding from onStart remains and attaching can happen at once.
		if(serviceBound) {
			resumePending = false;
			attachToGame();
		} else {
			resumePending = true;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(chessService != null) {
			// Detaches the activity's handler from the service while paused, and attachToGame sets
			// it again on the next resume.
			chessService.handler = null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Cleared here so that onResume, which follows onStart, waits for onServiceConnected
		// instead of using the service before the new binding exists.
		serviceBound = false;
		
		// Starting the service before binding keeps it running after onStop unbinds, as Android
		// keeps a started service alive until it is stopped.
		Intent intent = new Intent(this, ((App)getApplication()).getServiceClass());
		startService(intent);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// onStart bound it, connected or not yet
		if(serviceConnection != null)
			unbindService(serviceConnection);
	}
	
	@Override
	public void onDestroy() {
		onlineController.destroy();
		super.onDestroy();
	}
	
	public void attachToGame() {
		
		// Requires a connected chessService. If the service has lost its server connection, this
		// screen closes instead of showing a game.
		if(chessService.disconnected) {
			finish();
			return;
		}
		
		// The handler is set before the record is requested, so the reply is delivered to this
		// activity.
		chessService.handler = handler;
		currentGame = (ExaminedGameState) chessService.getGame();
		onlineController.game = currentGame;
		onlineController.update();

		// The record comes back through the handler, and handleMessage parses currentGame.pgn when
		// it receives message 1018.
		currentGame.send("logpgn #" + gameId);

		// The cast assumes the application's service class is TalvaFenService.
		TalvaFenService s = (TalvaFenService) chessService;
		((ExaminedGameState) s.gameState).selectGame(gameId);
		// Dismiss the notification shown for this game
		NotificationManagerCompat.from(s).cancel(gameId + 851711);
	}
	
	@Override
	public void onMenuAction(View anchor) {
		// The menu is built once, on the first anchor it is given, and reused afterwards.
		if(popupMenu == null) {
			popupMenu = new PopupMenu(this,anchor);
			popupMenu.getMenuInflater().inflate(R.menu.correspondence_play, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(this);
		}
		popupMenu.show();
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if(item.getItemId() == R.id.menu_online_resign) {
			resignDialog.show();
			return true;
		} else if(item.getItemId() == R.id.menu_online_offer_abort) {
			abortDialog.show();
			return true;
		} else if(item.getItemId() == R.id.menu_online_offer_draw) {
			drawDialog.show();
			return true;
		} else if(item.getItemId() == R.id.menu_online_console) {
			Intent i = new Intent(getApplicationContext(), OnlineConsoleActivity.class);
			startActivity(i);
			return true;
		} else if(item.getItemId() == R.id.menu_online_disconnect) {
			// Disconnecting goes through handleMessage as message 1. That case is ignored if no
			// game has been attached, because handleMessage returns early while currentGame is
			// null.
			handler.sendMessage(Message.obtain(handler, 1));
			return true;
		}
		return super.onMenuItemClick(item);
	}
	
	@Override
	public void onExit() {
		finish();
	}
	
	@Override
	public void fingerWhite() {
		currentGame.send("finger " + gameInfo.white);
	}
	
	@Override
	public void fingerBlack() {
		currentGame.send("finger " + gameInfo.black);
	}
	
	@Override
	public void onUserMove(int move) {
		// The encoded move travels in arg1 and is turned into text in case 2 of handleMessage.
		handler.sendMessage(Message.obtain(handler, 2, move, 0));
	}
	
	@Override
	public void onGoToStart() {
		// The four navigation actions use codes 5 (start), 4 (forward), 3 (back) and 6 (end), and
		// all four are dropped until gameInfo exists.
		handler.sendEmptyMessage(5);
	}
	
	@Override
	public void onGoForward() {
		handler.sendEmptyMessage(4);
	}
	
	@Override
	public void onGoBack() {
		handler.sendEmptyMessage(3);
	}
	
	@Override
	public void onGoToEnd() {
		handler.sendEmptyMessage(6);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the yes button acts, and no simply closes the dialog. Each command names this game
		// and is followed by "yes" as its confirmation.
		if(which == DialogInterface.BUTTON_POSITIVE) {
			if(dialog.equals(resignDialog)) {
				currentGame.send("resign #" + gameId);
				currentGame.send("yes");
			} else if(dialog.equals(abortDialog)) {
				currentGame.send("abort #" + gameId);
				currentGame.send("yes");
			} else if(dialog.equals(drawDialog)) {
				currentGame.send("draw #" + gameId);
				currentGame.send("yes");
			}
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive before attachToGame has run are ignored, and a game whose state is
		// 0 closes the screen.
		if(currentGame == null)
			return;
		
		if(currentGame.state == 0) {
			finish();
			return;
		}
		// Navigation and redraws wait for the game's record (1018), which fills gameInfo.
		if(gameInfo == null && (msg.what == 0 || msg.what >= 3 && msg.what <= 6))
			return;
		
		boolean updateTab = false;
		switch (msg.what) {
		case 1018:
			gameInfo = GameParser.parse(currentGame.pgn);
			// After parsing, the board shows the final position, so moveNumber starts at the last
			// move.
			moveNumber = MoveNavigator.goToEnd(board, gameInfo);
			updateTab = true;
			break;
		case 0:
			updateTab = true;
			break;
		case 1:
			chessService.disconnect();
			finish();
			break;
		case 2:
			{
				((TalvaFenService) chessService).notifiedGameIds.add(gameId);
				
				// The move and its confirmation are sent between two style changes, so the style
				// is set back to 12 after the move, and the activity then closes.
				currentGame.send("set-quietly style 13");
				currentGame.send("cc-move #" + gameId + " " + ExaminedGameState.moveToString(msg.arg1));
				currentGame.send("yes");
				currentGame.send("set-quietly style 12");
				finish();
			}
			break;
		case 5:
			MoveNavigator.goToStart(board, gameInfo);
			// Going to the start position resets the index to 0, so one forward step afterwards
			// shows the first move.
			moveNumber = 0;
			updateTab = true;
			break;
		case 3:
			moveNumber = MoveNavigator.goBack(board, gameInfo, moveNumber);
			updateTab = true;
			break;
		case 4:
			moveNumber = MoveNavigator.goForward(board, gameInfo, moveNumber);
			updateTab = true;
			break;
		case 6:
			moveNumber = MoveNavigator.goToEnd(board, gameInfo);
			updateTab = true;
			break;
		case 1008:
			onlineController.update();
			break;
		case 1003:
			onlineController.showOffers();
			break;
		case 1002:
			onlineController.showChallenge();
			break;
		case 1000:
			{
				// msg.obj must be an Integer. -1 shows the result, 4 closes the screen, and any
				// other value does nothing.
				int result = (Integer) msg.obj;
				if(result == -1) {
					onlineController.showResult();
				} else if(result == 4) {
					finish();
				}
			}
			break;
		}
		
		if(updateTab) {
			boardView.whiteName = gameInfo.white;
			boardView.blackName = gameInfo.black;
			// A missing rating is shown as an empty string instead of "null".
			boardView.whiteRating = gameInfo.whiteRating != null ? String.valueOf(gameInfo.whiteRating) : "";
			boardView.blackRating = gameInfo.blackRating != null ? String.valueOf(gameInfo.blackRating) : "";
			
			// White is at the bottom unless the logged-in user plays black, so an onlooker also
			// sees white at the bottom.
			boolean whiteAtBottom = !currentGame.userName.equals(gameInfo.black);
			boardView.setWhiteAtBottom(whiteAtBottom);
			
			// Moves are only allowed on the latest position of a running game with our side to move
			boolean canPlay = gameStatus == 4 && moveNumber >= gameInfo.moves.size()-1 && board.isWhiteToMove() == whiteAtBottom;
			// With 10 moves, moveNumber 9, status 4, white to move and white at the bottom,
			// canPlay is true. One step back sets moveNumber to 8 and disables moving.
			boardView.setPosition(board.getFen(),
					board.getLastMove(), 0,  
					canPlay,
					canPlay);
		}
	}
}

/*
 * Drives the online game screen. onStart starts and binds a service; on resume, or on connection
 * if the resume came first, the activity installs its handler in the service and takes the
 * service's GameState. Messages reach handleMessage, which applies user moves, shows challenges
 * and offers, reacts to game-state changes, and rebuilds the board, names and clocks on each
 * redraw. Menu items, dialog buttons and navigation become text commands sent through game.send.
 * When observing, a local viewPly replays earlier positions. When examining, the navigation
 * buttons send backward and forward commands instead.
 */
package com.telbeza.chess;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.talvafen.android.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import notation.MoveParser;

import online.ExaminedGameState;
import online.GameState;

import pgn.PgnConverter;

import online.App;
import ui.BaseGameActivity;
import ui.BoardController;
import ui.GameActionListener;

/**
 * The main activity of the Online Playing UI. The activity relies in a Service to 
 * manage the connection and to store the GameState, keeping a Handler reference to
 * show the updates in the UI.
 */

public class OnlinePlayActivity extends BaseGameActivity implements
		GameActionListener, DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener {

	/* Used when the activity is binded to the service */
	public GameService gameService;
	/**
	 * Created once in the constructor and reused for every bindService and unbindService call.
	 */
	public ServiceConnection serviceConnection;
	/**
	 * Set true only in onServiceConnected and reset in onStart. It decides whether onResume
	 * attaches at once and whether onStop unbinds.
	 */
	public boolean serviceBound;

	/* Game */
	public GameState game;
	public BoardController boardUi;
	/**
	 * Recomputed on every redraw from the game's relation or user name. The add-friend menu item
	 * also uses it to pick the opponent, the player shown at the top.
	 */
	public boolean whiteAtBottom = true;

	/* Dialogs */
	public AlertDialog resignDialog;
	/**
	 * All three dialogs use this activity as their click listener, so onClick tells them apart by
	 * comparing the dialog instance.
	 */
	public AlertDialog abortDialog;
	public AlertDialog takebackDialog;

	/**
	 * Forces the full onMovePlayed update on the first redraw after creation and is cleared after
	 * that.
	 */
	public boolean initialSync = true;
	/**
	 * -1 means follow the live position. Any other value is the number of plies replayed from the
	 * start while observing.
	 */
	public int viewPly = -1;

	/**
	 * Set when onResume runs before the service is bound, so the pending attach happens in
	 * onServiceConnected.
	 */
	public boolean attachPending = false;
	// Executed in UI
	public OnlinePlayActivity() {
		serviceBound = false;

		// The binding is asynchronous, so a resume that happened before the service was connected
		// leaves attachPending set and the game is attached here instead.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName,
					IBinder binder) {
				// The binder is cast to the service's LocalBinder, so this connection only works
				// with a service that returns that binder type.
				GameService.LocalBinder localBinder = (GameService.LocalBinder) binder;
				gameService = localBinder.getService();
				serviceBound = true;
				if (attachPending) {
					attachGame();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				serviceBound = false;
			}
		};
	}

	/**
	 * Requires gameService to be set, which both callers ensure by checking serviceBound. If the
	 * service reports a disconnect, the screen closes instead of attaching. Otherwise the
	 * service's handler points at this activity until onPause clears it. The board controller
	 * shares the same GameState, a redraw is queued, and observed games of kind 1 ask the server
	 * for the move list.
	 */
	public void attachGame() {
		if (gameService.disconnected) {
			finish();
			return;
		}
		gameService.handler = handler;

		game = gameService.getGame();
		boardUi.game = game;
		requestRedraw();
		boardUi.update();
		if (game.kind == 1 && game.isObserving())
			game.send("moves");
		// Reattaching to a game whose state is 6 shows the result snackbar again.
		if (game.state == 6)
			showEndgameSnackbar();
	}

	// Executed in UI
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The board shows the standard initial position until the first redraw replaces it with
		// the game's position.
		boardView.setPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 0, 0, false, false);
		boardView.showMoveList = false;

		boardUi = new BoardController();
		boardUi.setListener(this);

		// One builder serves all three dialogs, and each create() builds its dialog from the
		// builder's settings at that moment. Resign and abort get yes and no buttons. The takeback
		// dialog keeps no but replaces yes with the half-move and move buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);

		String title = getResources().getString(R.string.online_resign_title);
		builder.setTitle(title);
		builder.setMessage(R.string.online_resign_message);
		resignDialog = builder.create();

		title = getResources().getString(R.string.online_abort_title);
		builder.setTitle(title);
		builder.setMessage(R.string.online_abort_message);
		abortDialog = builder.create();

		title = getResources().getString(R.string.online_takeback_title);
		builder.setTitle(title);
		builder.setMessage(R.string.online_takeback_message);
		builder.setPositiveButton(R.string.online_takeback_halfmove_button, this);
		builder.setNeutralButton(R.string.online_takeback_move_button, this);
		takebackDialog = builder.create();
	}

	// Executed in UI
	@Override
	public void onPause() {
		super.onPause();
		if (gameService != null)
			gameService.handler = null;
	}

	// Executed in UI
	@Override
	public void onResume() {
		super.onResume();

		// Preferences are read on every resume, so settings changed on another screen apply when
		// the user returns.
		boardView.confirmMoves = prefs.getBoolean("online_confirm_moves", false);
		boardUi.showPopups = prefs.getBoolean("online_popups", true);

		if (serviceBound) {
			attachPending = false;
			attachGame();
		} else {
			attachPending = true;
		}
	}

	// Executed in UI
	@Override
	public void onStart() {
		super.onStart();
		// The flag is reset before binding, so onResume defers attaching until the new connection
		// arrives. startService keeps the service running after this activity unbinds.
		serviceBound = false;
		Intent intent = new Intent(this,
				((App) getApplication()).getServiceClass());
		startService(intent);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	// Executed in UI
	@Override
	public void onStop() {
		super.onStop();
		// Unbinding only when bound avoids unbinding a connection that never completed.
		if (serviceConnection != null && serviceBound)
			unbindService(serviceConnection);
	}

	// Executed in UI
	@Override
	public void onDestroy() {
		boardUi.destroy();
		super.onDestroy();
	}

	// Executed in UI
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Resign and abort act only on the positive button. For takeback, the positive (half-move)
		// button sends takeback and the neutral (move) button sends takeback 2.
		if (dialog.equals(resignDialog)) {
			if (which != DialogInterface.BUTTON_POSITIVE)
				return;
			game.send("resign");
		} else if (dialog.equals(abortDialog)) {
			if (which != DialogInterface.BUTTON_POSITIVE)
				return;
			game.send("abort");
		} else if (dialog.equals(takebackDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE)
				game.send("takeback");
			else if (which == DialogInterface.BUTTON_NEUTRAL)
				game.send("takeback 2");
		}
	}

	// Executed in UI
	@Override
	public void onMenuAction(View v) {
		// The menu is built once and cached, and message 1000 drops the cache so the next open
		// rebuilds it for the new state. Items are added in this order: state-specific items, then
		// the analysis items, then the common online_play menu.
		if (popupMenu == null) {
			popupMenu = new PopupMenu(OnlinePlayActivity.this, v);
			MenuInflater inflater = popupMenu.getMenuInflater();

			if (game != null) {
				int state = game.state;
				boolean inObservation = game.isObserving();

				// In state 6, observers get items to follow either player. A player who is not
				// examining gets rematch, add-friend for the opponent, and examine.
				if (state == 6) {
					if (inObservation) {
						popupMenu.getMenu().add(
								0,
								R.id.menu_follow_white,
								0,
								getString(R.string.online_follow_player)
								.replace("{}",
										game.whiteName));

						popupMenu.getMenu().add(
								0,
								R.id.menu_follow_black,
								0,
								getString(R.string.online_follow_player)
								.replace("{}",
										game.blackName));
					} else if (!game.isExamining()) {
						popupMenu.getMenu().add(0,
								R.id.menu_rematch, 0,
								getString(R.string.online_endgame_rematch));

						popupMenu.getMenu().add(0,
										R.id.menu_add_friend, 0,
										getString(R.string.online_add_friend_player)
										.replace("{}",
												whiteAtBottom ? game
														.blackName : game
														.whiteName));

						popupMenu.getMenu().add(0,
								R.id.menu_examine, 0,
								getString(R.string.online_endgame_examine));
					}
				} else if (!inObservation && !game.isExamining()) {
					inflater.inflate(R.menu.online_play_playing,
							popupMenu.getMenu());
				}
				// Analysis and position search are offered whenever the user is observing or
				// examining, whatever the state.
				if (game.isObserving() || game.isExamining()) {
					popupMenu.getMenu().add(0,
							R.id.menu_analysis, 0,
							R.string.menu_analysis);

					popupMenu.getMenu().add(0,
					R.id.menu_db_search_position, 0,
					R.string.menu_db_search_position);
				}
			}

			// The common items are appended even when no game is attached yet.
			inflater.inflate(R.menu.online_play, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(this);
		}

		popupMenu.show();
	}

	// Executed in UI
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_online_resign) {
			resignDialog.show();
			return true;
		} else if (item.getItemId() == R.id.menu_online_offer_abort) {
			abortDialog.show();
			return true;
		}else if (item.getItemId() == R.id.menu_online_offer_draw) {
			game.send("draw");
			return true;
		}else if (item.getItemId() == R.id.menu_online_offers) {
			boardUi.showOffers();
			return true;
		}else if (item.getItemId() == R.id.menu_online_chat) {
			// Chat is opened with the id -1 both in the game state and in the extra for the chat
			// screen.
			game.openChat("-1");
			Intent intent = new Intent(this.getApplicationContext(),OnlineChatActivity.class);
			intent.putExtra("chattingWith", "-1");
			startActivity(intent);
			return true;
		}else if (item.getItemId() == R.id.menu_online_console) {
			Intent intent = new Intent(this.getApplicationContext(),OnlineConsoleActivity.class);
			startActivity(intent);
			return true;
		}else if (item.getItemId() == R.id.menu_online_disconnect) {
			// Disconnect goes through message 2, so handleMessage disconnects the service and
			// finishes. That only happens when a game is attached and its state is not 0.
			handler.sendEmptyMessage(2);
			return true;
		} else if (item.getItemId() == R.id.menu_follow_white) {
			// unfollow is sent first so the new follow replaces any previous one.
			game.send("unfollow");
			game.send("follow " + game.whiteName);
			return true;
		} else if (item.getItemId() == R.id.menu_follow_black) {
			game.send("unfollow");
			game.send("follow " + game.blackName);
		} else if (item.getItemId() == R.id.menu_rematch) {
			game.send("rematch");
			return true;
		} else if (item.getItemId() == R.id.menu_add_friend) {
			game.send("+notify "
					+ (whiteAtBottom ? game.blackName : game
							.whiteName));
			return true;
		} else if (item.getItemId() == R.id.menu_examine) {
			// Games of kind 1 use the exl command, and others use examine -1.
			game.send(game.kind == 1 ? "exl" : "examine -1");
			return true;
		}
		return super.onMenuItemClick(item);
	}

	public void requestRedraw() {
		// Redraws use code 1001, which handleMessage treats the same as 100.
		handler.sendEmptyMessage(1001);
	}

	/**
	 * The move travels in arg1 and is applied by case 1 of handleMessage.
	 */
	@Override
	public void onUserMove(int move) {
		// The user's move is posted to the handler so the board update runs on the UI thread.
		handler.sendMessage(Message.obtain(handler, 1, move, 0));
	}

	// Executed in UI
	@Override
	public void handleMessage(Message msg) {
		// No message is handled before a game is attached. A game whose state is 0 closes the
		// screen whatever the message was.
		if (game == null)
			return;
		if (game.state == 0) {
			finish();
			return;
		}
		switch (msg.what) {
		case 1: {
			// The ply is recorded in the game before the move is played on the local board.
			// Dragging is allowed unless the game disables it.
			game.setPly(msg.arg1);
			board.playMove(msg.arg1);
			onMovePlayed(board, msg.arg1, !game.dragDisabled);
			break;
		}
		case 2: {
			gameService.disconnect();
			finish();
			break;
		}
		case 1008: {
			boardUi.update();
			break;
		}
		case 1002: {
			boardUi.onChallenge();
			break;
		}
		case 1003: {
			boardUi.onOffer();
			break;
		}
		case 1000: {
			// obj carries the new game state as an Integer. -1 shows the start notice, 4 closes
			// the screen, and 6 shows the result and may save the game.
			this.popupMenu = null;			
			int msgArg = (Integer) msg.obj;
			switch (msgArg) {
			case -1: {
				boardUi.showGameStarted();
				break;
			}
			case 4: {
				finish();
				break;
			}
			case 6: {
				showEndgameSnackbar();
				// Saving requires the preference and applies only to games the user played, not
				// observed or examined ones.
				if (prefs.getBoolean("online_save_pgn", false)
						&& !game.isObserving() && !game.isExamining()) {
					final String PGN_FILE = prefs.getString(
							"online_save_pgn_file", "online_games.pgn");
					PgnConverter converter = new PgnConverter();
					// The board holds the last position only: the game's moves are played on it again.
					board.setStartPosition();
					for (int i = 0; i < game.plyCount; i++)
						board.playMove(MoveParser.parseMove(board, game.moves[i], true));
					String event = game.event;
					// By default no side is marked. When markPlayer is set, the side whose board
					// name matches userName gets " (Player)". For example, userName "x" with black
					// "x" marks black, and a match on neither side marks nobody.
					String whiteExt = " (Player)";
					String blackExt = "";
					if (game.markPlayer) {
						if (!boardView.whiteName.equals(game.userName)) {
							if (boardView.blackName.equals(game.userName)) {
								blackExt = " (Player)";
								whiteExt = "";
							} else {
								whiteExt = "";
							}
						}
					} else {
						whiteExt = "";
					}

					String pgn = converter.toPgn(board, boardView.whiteName
							+ whiteExt, boardView.blackName + blackExt, event, null,
							game.result);

					File file = new File(
							Environment.getExternalStorageDirectory(),
							PGN_FILE);

					// A blank line separates games only when the file already existed. Write
					// errors are printed and do not affect the snackbar already shown.
					try {
						boolean logExists = true;
						if (!file.exists()) {
							logExists = false;
							file.createNewFile();
						}

						FileWriter logWriter = new FileWriter(file, true);
						if (logExists)
							logWriter.append("\n\n");
						logWriter.append(pgn);
						logWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			}
			break;
		}
		case 100:
		case 1001: {
			// Snapshot of the position key before the board is rebuilt, compared at the end to
			// detect a changed position.
			long currentKey = board.keyHigh() | board.keyLow();
			// Both clocks start from the game's initial time when replaying the moves
			int whiteTime = game.initialTime;
			int blackTime = whiteTime;
			int move = 0;
			boolean infoHasBeenUpdated = false;
				
			// Replays viewPly moves from the start and records each side's clock from times before
			// it moves. For viewPly 3, white takes times[0] and then times[2], and black takes
			// times[1]. move ends as the last move played.
			if (game.isObserving() && viewPly != -1) {
				try {
					board.setStartPosition();
					for (int viewAt = 0; viewAt < viewPly; viewAt++) {
						move = MoveParser.parseMove(board, game.moves[viewAt], true);
						if (board.isWhiteToMove())
							whiteTime = game.times[viewAt];
						else
							blackTime = game.times[viewAt];
						board.playMove(move);
					}
					infoHasBeenUpdated = true;
				} catch (Exception e) {
					e.printStackTrace();
					// A move that fails to parse returns the view to the live position.
					viewPly = -1;
				}
			}				
			// Without a replay, a game that has a start FEN sets the board from it, with startPly
			// as the move. Otherwise the board keeps its current position.
			if (!infoHasBeenUpdated) {
				if (game.startFen != null) {
					move = game.startPly;
					board.setFen(game.startFen, game.startMode);
				}
			}

			boardView.whiteName = game.whiteName;
			boardView.blackName = game.blackName;
			// Info and titles are looked up by player name, and a missing name gives null.
			boardView.whiteInfo = game.whiteName != null ? game.infoByName
					.get(game.whiteName) : null;
			boardView.blackInfo = game.blackName != null ? game.infoByName
					.get(game.blackName) : null;

			boardView.whiteTitle = game.whiteName != null ? game.titlesByName
					.get(game.whiteName) : null;
			boardView.blackTitle = game.blackName != null ? game.titlesByName
					.get(game.blackName) : null;

			// Games of kind 2 are cast to ExaminedGameState to show any examined-game info kept
			// for each player name.
			if (game.kind == 2) {
				boardView.examinedWhiteInfo = game
						.whiteName != null && ((ExaminedGameState) game)
						.examinedGames.containsKey(
								game.whiteName) ? ((ExaminedGameState) game)
								.examinedGames.get(game.whiteName)
								: null;
				boardView.examinedBlackInfo = game
						.blackName != null
						&& ((ExaminedGameState) game).examinedGames
								.containsKey(game.blackName) ? ((ExaminedGameState) game)
								.examinedGames.get(game.blackName)
								: null;
			} else {
				boardView.examinedWhiteInfo = null;
				boardView.examinedBlackInfo = null;
			}
			// With relation 1, white is at the bottom when white is to move, and relation -1
			// reverses this. Otherwise white is at the bottom unless the user is the black player.
			// With no user name, the previous orientation stays.
			if (game.relation == 1)
				whiteAtBottom = board.isWhiteToMove();
			else if (game.relation == -1)
				whiteAtBottom = !board.isWhiteToMove();
			else if (game.userName != null)
				whiteAtBottom = !game.userName.equals(
								game.blackName);

			boardView.setWhiteAtBottom(whiteAtBottom);

			// Clocks are hidden while examining or in state 6.
			boardView.showClocks = !game.isExamining()
			&& game.state != 6;
			boardView.refresh();

			// Times are scaled by 1000 for the board view. A replayed position shows the clocks
			// recorded for it, and the live view shows the game's current clocks.
			if (viewPly != -1) {
				boardView.whiteTime = whiteTime * 1000;
				boardView.blackTime = blackTime * 1000;
			} else {
				boardView.whiteTime = game.whiteTime * 1000;
				boardView.blackTime = game.blackTime * 1000;
			}

			// The bonus is updated only in state 5 on the live view. Otherwise the board keeps its
			// previous bonus value.
			if (game.state == 5
					&& game.hasBonus
					&& viewPly == -1) {
				boardView.bonus = game.bonus;
			}

			String fen = board.getFen();
			// Moves can be entered only when relation is positive, and animation is turned off for
			// observers.
			boolean inputEnabled = game.relation > 0;
			boolean animate = !game.isObserving();

			boardView.setPosition(fen, move, 0, inputEnabled, animate);
			if (analysisEnabled) startAnalysis();
			boardView.allowDrag = !game.dragDisabled;
			boardView.increment = game.increment;

			// The full board update runs on the first sync, or when the position key changed at a
			// nonzero move. This skips redundant redraws when the position is the same.
			if (initialSync || (move != 0 && currentKey != (board.keyHigh() | board.keyLow()))) {
				onMovePlayed(board, move, !game.dragDisabled);
				initialSync = false;
			}
			// Observers and examiners get a summary, and players get their result.
			if (showEndgame) {
				if (game.isObserving() || game.isExamining())
					showSummary();
				else
					showResult();
			}
			break;
		}
		}
	}

	// Executed in UI
	@Override
	public void onGoBack() {
		// Examining moves the server's board back one step. Observing steps viewPly back locally:
		// from the live view it starts at plyCount-1, clamped to 0, so with 10 plies it replays 9.
		// Otherwise it never goes below 0. While playing, going back opens the takeback dialog.
		if (game.isExamining()) {
			game.send("backward");
		} else if (game.isObserving()) {
			if (viewPly == -1) {
				viewPly = game.plyCount - 1;
				if (viewPly < 0)
					viewPly = 0;
			} else {
				if (viewPly > 0)
					--viewPly;
			}
			requestRedraw();
		} else {
			takebackDialog.show();
		}
	}

	// Executed in UI
	@Override
	public void onGoToStart() {
		if (game.isExamining()) {
			// 999 steps back goes to the start of any ordinary game.
			game.send("backward 999");
		} else if (game.isObserving()) {
			viewPly = 0;
			requestRedraw();
		}
	}

	// Executed in UI
	@Override
	public void onGoForward() {
		if (game.isExamining()) {
			game.send("forward");
		} else if (game.isObserving()) {
			// Stepping past the last ply returns to the live view. For example, with 10 plies,
			// viewPly 9 becomes 10 and then -1. From the live view nothing moves, but a redraw is
			// still queued.
			if (viewPly != -1) {
				++viewPly;
				if (viewPly >= game.plyCount)
					viewPly = -1;
			}
			requestRedraw();
		}
	}

	// Executed in UI
	@Override
	public void onGoToEnd() {
		if (game.isExamining()) {
			// 999 steps forward goes to the end of any ordinary game.
			game.send("forward 999");
		} else if (game.isObserving()) {
			viewPly = -1;
			requestRedraw();
		}
	}

	@Override
	public void fingerBlack() {
		game.send("finger " + game.blackName);
	}

	@Override
	public void fingerWhite() {
		game.send("finger " + game.whiteName);
	}

	// Executed in UI
	@Override
	public void onExit() {
		// An observer stops following and observing, and an examiner stops examining. Each of
		// these ends the game with code 4. The relation is then set to -99, the player info is
		// cleared and the screen closes. In state 5, a player gets the abort dialog while
		// offerCount is below 3 and the resign dialog after that. In any other state the screen
		// simply closes.
		if (game.isObserving() || game.isExamining()) {
			if (game.isObserving()) {
				game.send("unfollow");
				game.send("unobserve");
				game.end(4);
			}
			if (game.isExamining()) {
				game.send("unexamine");
				game.end(4);
			}
			game.relation = -99;
			game.infoByName.clear();
			finish();
		} else if (game.state == 5) {
			if (game.offerCount < 3) {
				abortDialog.show();
			} else {
				resignDialog.show();
			}
		} else {
			finish();
		}
	}

	// Executed in UI
	public void showEndgameSnackbar() {
		boardView.refresh();

		final String resultMessage = game.result;
		String resultDescription = game.resultText;

		int result;
		// Known result strings map to a win or draw heading. Anything else uses the generic
		// game-info heading, followed by the game's result text.
		if ("1-0".equals(resultMessage))
			result = R.string.endgame_white_wins;
		else if ("0-1".equals(resultMessage))
			result = R.string.endgame_black_wins;
		else if ("1/2-1/2".equals(resultMessage))
			result = R.string.endgame_draw;
		else
			result = R.string.game_info;

		Snackbar snackbar = Snackbar.make(this.findViewById(R.id.root), 
				getString(result) + "\n" + resultDescription, Snackbar.LENGTH_LONG);
		// The rematch action is offered only to a player who is neither observing nor examining.
		if (!game.isObserving() && !game.isExamining()) {
			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					game.send("rematch");
				}
			};
			snackbar.setAction(R.string.online_endgame_rematch, listener);
		}
		snackbar.show();
	}
}

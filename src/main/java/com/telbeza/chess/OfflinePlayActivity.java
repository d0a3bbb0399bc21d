/*
 * Runs an offline game, either against the engine or between two people. Each user action and
 * engine reply becomes a Message with a code (0 update, 1 human move, 2 engine move, 3 back, 4
 * forward, 5 new game, 6 to start, 7 to end). handleMessage handles every message: it changes the
 * board, the redo stack and gameState, redraws, saves the game as PGN and starts a search when the
 * engine is to move. gameState 1 lets the human enter moves, 2 waits for the engine, 3 means the
 * game is over and 4 means paused. Preferences keep the PGN, the clocks and the engine colour,
 * which onCreate and loadSettings read back.
 */
package com.telbeza.chess;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import com.talvafen.android.R;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import chess.Board;
import chess.EngineConfig;

import engine.EngineInfo;

import pgn.PgnParser;

import ui.BaseGameActivity;
import ui.GameActionListener;
import online.PermissionHelper;

import notation.MoveParser;

public class OfflinePlayActivity extends BaseGameActivity implements GameActionListener, DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener  {
	public AlertDialog newGameDialog, pgnDialog;
	public View newGameView, pgnView;
	/**
	 * computerColor is 1 when the engine plays white, -1 when it plays black and 0 when two humans
	 * play.
	 */
	public int gameState, computerColor=0;
	public int elo;
	public String variant;
	public boolean alternateColor=false;
	public EngineInfo.EloOptions eloOptions;
	public boolean syncPending=false;
	public String pgnText; 
	/**
	 * Holds moves that were taken back, with the most recent undo on top, so forward and to-end
	 * can replay them. It is static, so onCreate clears it.
	 */
	public static Stack<Integer> moveStack=new Stack<Integer>();

	@Override
	public void handleMessage(Message msg) {
		int move=0;

		// onPause sets state 4, so messages still queued at that point are dropped.
		if(gameState==4) return;

		// Every message stops a running search, and syncPending is worked out again below.
		if(engine.thinking) engine.stop();
		syncPending=false;

		switch(msg.what) {
		case 0:break; //update
		case 1: //humanMove
			// A new move starts a new line of play, so the moves kept for redo are dropped.
			if(gameState!=1) return;
			move=msg.arg1;
			board.playMove(msg.arg1);
			moveStack.clear();
			if(computerColor==0)
				gameState=1;
			break;
		case 2: //engineMove
			if(gameState!=2) return;
			move=msg.arg1;
			board.playMove(msg.arg1);
			gameState=1;
			moveStack.clear();
			break;
		case 3: //back
			gameState=1;
			// If the computer is to move after the first undo, a second one follows. Example: the
			// engine plays black (-1) and has just replied. The first undo makes black to move,
			// which equals computerColor==1 being false, so white's move is undone as well and the
			// human is to move again.
			if(board.getLastMove()!=0) moveStack.push(board.getLastMove());
			board.undoMove();
			if(computerColor!=0 && Boolean.valueOf(board.isWhiteToMove()).equals((computerColor==1))) {
				if(board.getLastMove()!=0) moveStack.push(board.getLastMove());
				board.undoMove();
			}
			break;
		case 4: //forward
			if(gameState!=1) return;
			if(moveStack.size()>0) board.playMove(moveStack.pop());
			// Mirrors back: if the computer would be to move after a replayed move, its move is
			// replayed too, when one is stored.
			if(computerColor!=0 && Boolean.valueOf(board.isWhiteToMove()).equals((computerColor==1)) && moveStack.size()>0) {
				board.playMove(moveStack.pop());
			}
			break;
		case 5: //reset
			showToast(R.string.new_game_button);
			gameState=1;
			boardView.lastTime=System.currentTimeMillis();
			boardView.whiteTime=0;
			boardView.blackTime=0;
			if(alternateColor) {
				// In alternate mode each new game swaps the engine's colour, 1 to -1 and back.
				computerColor=-computerColor;
			}
			updatePlayerNames();
			if("chess960".equals(variant)) {
				Random random=new Random();
				// position runs from 0 to 959. The low 4 bits choose one of 16 bishop patterns,
				// and the rest (position >>> 4, from 0 to 59) choose the order of the other
				// pieces.
				int position=(int)(960*random.nextFloat());
				// Bishop squares come from one pattern, the free squares are filled with the remaining pieces
				String bishops=Board.CHESS960_BISHOPS[position & 0xf];
				String pieces=Board.CHESS960_PIECES[position >>> 4];
				StringBuilder row=new StringBuilder();
				int pieceIndex=0;
				for(int i=0;i<8;i++) {
					// '-' marks a free square, and free squares take the pieces in order, left to
					// right.
					if(bishops.charAt(i)=='-') {
						row.append(pieces.charAt(pieceIndex));
						pieceIndex++;
					} else {
						row.append('B');
					}
				}
				// Black's back row is the same row in lower case, with both sides' castling rights
				// set.
				board.setFen(row.toString().toLowerCase()+"/pppppppp/8/8/8/8/PPPPPPPP/"+row.toString()+" w KQkq - 0 1", null);
				board.chess960=true;
			} else {
				board.setStartPosition();
			}
			moveStack.clear();
			updatePgn();
			break;
		case 6: //to start
			gameState=1;
			// The moves are pushed newest first, so the first move ends up on top and to-end or
			// forward replays them in their original order.
			while(board.getLastMove()!=0) {
				moveStack.push(board.getLastMove());
				board.undoMove();
			}
			break;
		case 7: //to end
			if(gameState!=1) return;
			while(moveStack.size()>0) {
				board.playMove(moveStack.pop());
			}
			break;
		}

		// Any nonzero result from the board ends the game, whatever the message was.
		if(board.getGameResult()!=0) gameState = 3;
		if(gameState!=3) {
			if(computerColor!=0 && Boolean.valueOf(board.isWhiteToMove()).equals((computerColor==1))) {
				gameState = 2;
				syncPending=true;
			}
		}
		// The engine's side goes to the top. With two humans, the side to move is drawn at the
		// bottom.
		if(computerColor==1)
			boardView.setWhiteAtBottom(false);
		else if(computerColor==-1)
			boardView.setWhiteAtBottom(true);
		else
			boardView.setWhiteAtBottom(board.isWhiteToMove());
		boardView.resetState();
		boardView.setPosition(board.getFen(), board.getLastMove(), 0, gameState==1, true);
		// Restarts clock timing from now once at least one move has been played.
		if(gameState!=3 && board.moveCount>=1) boardView.lastTime=System.currentTimeMillis();
		// move is set only by codes 1 and 2, so the move handling and the result dialog run only
		// for moves that were actually played.
		if(move!=0) {
			onMovePlayed(board, move, true);
			if(gameState==3) showResult();
		}
		updatePgn();

		if(syncPending) {
			String fen=board.initialFen;
			String moves=board.getMoveHistory();
			// A new search starts unless the engine is already thinking about the same start
			// position and move list.
			if(!engine.thinking || !fen.equals(engine.fen) || !moves.equals(engine.moves)) {
				engine.thinking=true;
				engine.fen=fen;
				engine.moves=moves;
				engine.new SearchThread().start();
			}
		} else if(analysisEnabled) startAnalysis();
		if(autoRefresh)
			refresh();
	}
	/**
	 * Writes the game as PGN. It fills the standard header tags, adds a FEN tag when the game did
	 * not start from the standard position, numbers the moves and wraps the move text. The result
	 * is stored in pgnText and in preferences together with the clocks and the engine colour.
	 */
	public final void updatePgn() {
		Board b=board;
		String white=boardView.whiteName, black=boardView.blackName;

		if(white==null || "".equals(white)) white="?";
		if(black==null || "".equals(black)) black="?";

		StringBuilder pgn=new StringBuilder();

		pgn.append("[Event \"");
		pgn.append("Chess Game");
		pgn.append("\"]\n");

		pgn.append("[Site \"");
		pgn.append("-");
		pgn.append("\"]\n");

		Date d=new Date();
		pgn.append("[Date \"");
		// Uses the old Date getters: the year counts from 1900 and the month from 0, which is why
		// 1900 and 1 are added. Month and day are not padded with zeros.
		pgn.append(d.getYear()+1900);
		pgn.append(".");
		pgn.append(d.getMonth()+1);
		pgn.append(".");
		pgn.append(d.getDate());
		pgn.append("\"]\n");

		pgn.append("[Round \"?\"]\n");

		pgn.append("[White \"");
		pgn.append(white);
		pgn.append("\"]\n");

		pgn.append("[Black \"");
		pgn.append(black);
		pgn.append("\"]\n");

		String result="*";

		// 1 is a white win, -1 a black win and 99 a draw. Any other value leaves "*" for a game
		// still in progress.
		switch(b.getGameResult()) {
		case 1: result="1-0"; break;
		case 99: result="1/2-1/2"; break;
		case -1: result="0-1"; break;
		}

		pgn.append("[Result \"");
		pgn.append(result);
		pgn.append("\"]\n");

		// Only a game that began from another position needs the FEN tag.
		if(!"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1".equals(b.initialFen)) {
			pgn.append("[FEN \"");
			pgn.append(b.initialFen);
			pgn.append("\"]\n");
		}

		pgn.append("[PlyCount \"");
		// Counts only the plies played since the saved start position.
		pgn.append(b.moveCount-b.initialMoveCount);
		pgn.append("\"]\n");

		pgn.append("\n");


		StringBuilder moves=new StringBuilder();
		int move_num=b.initialMoveCount;
		while(move_num<b.moveCount) {
			moves.append(" ");

			// An even ply index is a white move, numbered index/2+1, so ply 4 becomes "3.". A game
			// that starts with black to move has its first black move printed without a number.
			if((move_num&1)==0) {
				moves.append((move_num>>>1)+1);
				moves.append(". ");
			}

			moves.append(b.getMoveNotation(move_num));
			move_num++;
		}
		moves.append(" ");
		moves.append(result);
		// The move text is split on whitespace and rebuilt into lines. A token that would push the
		// line past 80 characters, counting its space, starts a new line.
		String[] moveTokens=moves.toString().split("[ \\t\\n\\x0B\\f\\r]+");
		int lineSize=0;
		for(String moveToken : moveTokens) {
			if(lineSize+moveToken.length()+1>80) {
				pgn.append("\n");
				lineSize=0;
			} else {
				if(lineSize>0) {
					pgn.append(" ");
					lineSize++;
				}
			}

			lineSize+=moveToken.length();
			pgn.append(moveToken);
		}

		pgnText=pgn.toString();
		// These keys are read back by onCreate and loadSettings.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("pgn", pgnText);
		ed.putLong("whiteTime", boardView.whiteTime);
		ed.putLong("blackTime", boardView.blackTime);
		ed.putLong("lastTime", boardView.lastTime);
		ed.putInt("computerColorInt", computerColor);
		ed.apply();
	}

	/**
	 * With email set, writes the PGN to the cache directory and offers it to other apps through a
	 * FileProvider URI. Otherwise it replaces any file of the same name at the root of external
	 * storage. Any failure shows an error toast. A null filename falls back to chess.pgn.
	 */
	public final void exportPgn(boolean email, String filename) {
		if(filename==null)
			filename="chess.pgn";

		try {
			if(email) {
				File file=new File(getCacheDir(), filename);
				try (FileWriter fw = new FileWriter(file)) {
					fw.append(pgnText);
				}
				Uri uri= FileProvider.getUriForFile(this, "com.telbeza.chess", file);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("application/x-chess-pgn");
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.choose_method)));
			} else {
				File dir = Environment.getExternalStorageDirectory();

				File file = new File(dir, filename);
				if(file.exists()) file.delete();
				file.createNewFile();
				try (FileWriter fw = new FileWriter(file)) {
					fw.append(pgnText);
				}
				showToast(R.string.pgn_saved);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error_pgn);
		}
	}

	/**
	 * The engine's side takes the engine name, falling back to the default string when that name
	 * is null. A human side takes its saved name, or the default label when it is empty. Player
	 * info is cleared for both sides first.
	 */
	public final void updatePlayerNames() {
		boardView.whitePlayerInfo=null;
		boardView.blackPlayerInfo=null;
		if(computerColor==1 ) {
			String name = EngineInfo.getEngineName(this, 0);
			if(name==null)
				name = getResources().getText(R.string.player_android).toString();
			boardView.whiteName=name;
			boardView.whitePlayerDetails= EngineInfo.getEngineDetails(this);
		} else {
			String name = prefs.getString("human_white_name", "");
			if("".equals(name))
				name = getResources().getText(R.string.player_human).toString();
			boardView.whiteName=name;
			boardView.whitePlayerDetails=null;
		}
		if(computerColor==-1) {
			String name = EngineInfo.getEngineName(this, 0);
			if(name==null)
				name = getResources().getText(R.string.player_android).toString();
			boardView.blackName=name;
			boardView.blackPlayerDetails= EngineInfo.getEngineDetails(this);
		} else {
			String name = prefs.getString("human_black_name", "");
			if("".equals(name))
				name = getResources().getText(R.string.player_human).toString();
			boardView.blackName=name;
			boardView.blackPlayerDetails=null;
		}
	}

	/**
	 * The dialog is built once and reused, but the suggested file name is updated from the current
	 * time each time it opens, in the form game_yyyyMMdd_HHmm.pgn.
	 */
	public final void showPgnDialog() {
		if(pgnDialog==null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_yes, this);
			pgnView=LayoutInflater.from(this).inflate(R.layout.pgn, null);
			builder.setNegativeButton(R.string.dialog_no, this);
			builder.setView(pgnView);
			builder.setTitle(R.string.menu_pgn);
			builder.setMessage(null);
			pgnDialog=builder.create();
		} 
		final Date dt=new Date(System.currentTimeMillis());
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmm");	       		
		TextView pgnFileName=pgnView.findViewById(R.id.PgnFileName);
		pgnFileName.setText("game_" + sdf.format(dt) + ".pgn");
		if(!pgnDialog.isShowing())
			pgnDialog.show();  
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the board setup started from the menu, and result 666 brings the new
		// position under "fen". The board, clocks and redo stack are reset, and onResume later
		// sends the update that redraws them.
		if(requestCode==1 && resultCode==666) {
			boardView.resetState();
			boardView.whiteTime=0;
			boardView.blackTime=0;
			String FEN=(String)data.getExtras().get("fen");
			board.setFen(FEN, null);
			moveStack.clear();
			updatePgn();
		}
		super.onActivityResult(requestCode, resultCode, data);        
	}

	/** Cargar opciones. */
	public void loadSettings() {
		// opponent "blacks" makes the engine play black, "whites" white and "humans" nobody. Any
		// other value means alternate mode: the last saved engine colour is restored, defaulting
		// to black, and 0 is turned into -1 so the engine always has a side.
		variant = prefs.getString("variant", "standard");
		String opponent = prefs.getString("opponent", "alternate");

		computerColor	= 0;
		alternateColor	= false;
		if("blacks".equals(opponent)) {
			computerColor=-1;
		} else if("whites".equals(opponent)) {
			computerColor=1;
		} else if("humans".equals(opponent)) {
			computerColor=0;
		} else {
			alternateColor=true;
			computerColor = prefs.getInt("computerColorInt", -1);
			if(computerColor==0) computerColor=-1;
		}
		elo   = Integer.valueOf(prefs.getString("elo", "2100"));

		int level=Integer.valueOf(prefs.getString("level", "1"));
		// The level is in seconds per move, so level 3 gives 3000 ms.
		engine.limits.moveTime = level * 1000;
		EngineConfig config = engine.config;
		config.limitStrength = true;
		// update is called after each config change, first with strength limiting on and then with
		// the new elo.
		config.update();
		config.elo = elo;
		config.update();

		updatePlayerNames();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Makes handleMessage ignore queued messages until onResume.
		gameState = 4;
		// The running clock stops and is saved; handleMessage restarts it on resume.
		if(boardView.lastTime!=0 && !boardView.gameOver) {
			long now=System.currentTimeMillis();
			if(boardView.whiteToMove) boardView.whiteTime+=now-boardView.lastTime; else boardView.blackTime+=now-boardView.lastTime;
			boardView.lastTime=now;
		}
		prefs.edit().putLong("whiteTime", boardView.whiteTime).putLong("blackTime", boardView.blackTime).apply();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Settings are reloaded first, because the new-game dialog or another screen may have
		// changed them.
		loadSettings();
		gameState=1;
		// Message 0 redraws, and if the engine is to move it sets state 2 and restarts the search.
		handler.sendEmptyMessage(0);
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tells the engine which preference key holds its path.
		engine.pathKey = "engine_path";
		pgnText=prefs.getString("pgn", null);
		moveStack.clear();
		try {
			// A missing or unreadable PGN is only logged, and the board keeps its starting state.
			PgnParser.loadPgn(board, pgnText);
		} catch(Exception e) {
			Log.d("OfflinePlayActivity","Error setting pgn "+e.toString());
		}
		boardView.whiteTime = prefs.getLong("whiteTime", 0);
		boardView.blackTime = prefs.getLong("blackTime", 0);
		boardView.lastTime = prefs.getLong("lastTime", 0);
	}

	@Override
	public void toggleAnalysis() {
		super.toggleAnalysis();
		// Restarts the engine's own search, which the analysis stopped.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onEngineMove(String engineMove) {
		// Replies that arrive when no engine move is expected are dropped. Others are parsed
		// against the current board and posted as code 2, so the board changes inside
		// handleMessage.
		if(gameState!=2) return;
		int move=MoveParser.parseMove(board, engineMove, true);
		handler.sendMessage(Message.obtain(handler, 2, move, 0));
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if(item.getItemId()==R.id.menu_new) {
			if(newGameDialog==null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				newGameView=LayoutInflater.from(this).inflate(R.layout.offline_new_game, null);
				builder.setPositiveButton(R.string.new_game_button,this);
				builder.setNegativeButton(R.string.parameters_button, this);
				builder.setTitle(R.string.new_game);
				builder.setView(newGameView);
				newGameDialog=builder.create();
			} 
			String opponent = prefs.getString("opponent", "alternate");
			String elo = prefs.getString("elo", "2100");
			String level = prefs.getString("level", "1");
			String variant=prefs.getString("variant", "standard");
			// The saved values are turned into spinner positions by looking them up in the
			// matching value arrays.
			int opponentIndex=ArrayUtils.indexOf(getResources().getStringArray(R.array.opponent_values), opponent);
			int levelIndex=ArrayUtils.indexOf(getResources().getStringArray(R.array.levels_values), level);
			int variantIndex=ArrayUtils.indexOf(getResources().getStringArray(R.array.offline_variants_values), variant);        	    	
			((Spinner)newGameView.findViewById(R.id.NewGameOpponent)).setSelection(opponentIndex);
			((Spinner)newGameView.findViewById(R.id.NewGameLevel)).setSelection(levelIndex);
			((Spinner)newGameView.findViewById(R.id.Variant)).setSelection(variantIndex);

			TextView t=newGameView.findViewById(R.id.NewGameEloText);
			Spinner sp=newGameView.findViewById(R.id.NewGameElo);
			// Stored on the activity because onClick reads it when the dialog closes. The elo
			// spinner appears only when the engine offers elo options.
			eloOptions=EngineInfo.getEloOptions(this);
			if(eloOptions.enabled) {
				t.setVisibility(View.VISIBLE);
				sp.setVisibility(View.VISIBLE);
				final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, eloOptions.labels);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp.setAdapter(spinnerArrayAdapter);
				sp.setSelection(ArrayUtils.indexOf(eloOptions.values, elo));
			} else {
				t.setVisibility(View.GONE);
				sp.setVisibility(View.GONE);
			}
			newGameDialog.show();
			return true;
		} 
		if(item.getItemId()==R.id.menu_setup_board) {
			Intent intent = new Intent(this.getApplicationContext(), SetupBoardActivity.class);
			intent.putExtra("fen", board.getFen());
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(intent, 1);
			return true;
		} 
		if(item.getItemId()==R.id.menu_pgn) {
			// Request code 1 is matched in onRequestPermissionsResult, which opens the dialog once
			// permission has been granted.
			if(PermissionHelper.checkPermission(this, 1)) showPgnDialog();			
			return true;
		}
		else return super.onMenuItemClick(item);
	}

	@Override
	public void onMenuAction(final View view) {
		if(popupMenu==null) {
			popupMenu =  new PopupMenu(this, view);
			popupMenu.getMenuInflater().inflate(R.menu.offline, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(this);
		}
		popupMenu.show();
	}

	@Override
	public void onUserMove(int move) {
		handler.sendMessage(Message.obtain(handler, 1, move, 0));
	}

	@Override
	public void onGoToEnd() {
		handler.sendMessage(Message.obtain(handler, 7));
	}

	@Override
	public void onGoBack() {
		handler.sendMessage(Message.obtain(handler, 3));
	}

	@Override
	public void fingerBlack() {
	}

	@Override
	public void onGoForward() {
		handler.sendMessage(Message.obtain(handler, 4));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Spinner positions are mapped back to values through the same arrays used to preset them.
		// Elo is saved only if the engine offered elo options when the dialog was opened.
		if(dialog.equals(newGameDialog)) {
			SharedPreferences.Editor ed = prefs.edit();
			String opponent=getResources().getStringArray(R.array.opponent_values)[((Spinner)newGameView.findViewById(R.id.NewGameOpponent)).getSelectedItemPosition()];
			ed.putString("opponent", opponent);
			if(eloOptions.enabled) {
				String elo=eloOptions.values[((Spinner)newGameView.findViewById(R.id.NewGameElo)).getSelectedItemPosition()];
				ed.putString("elo", elo);
			}
			String level=getResources().getStringArray(R.array.levels_values)[((Spinner)newGameView.findViewById(R.id.NewGameLevel)).getSelectedItemPosition()];
			ed.putString("level", level);
			String variant=getResources().getStringArray(R.array.offline_variants_values)[((Spinner)newGameView.findViewById(R.id.Variant)).getSelectedItemPosition()];
			ed.putString("variant", variant);
			ed.apply();
			loadSettings();
			// New game resets the board; the other button only applies the settings and redraws.
			if(which == DialogInterface.BUTTON_POSITIVE) {
				handler.sendEmptyMessage(5);
			} else {
				handler.sendEmptyMessage(0);
			}
		} else if(dialog.equals(pgnDialog)) {
			if(which==DialogInterface.BUTTON_POSITIVE) {
				// The email radio button selects sharing, and otherwise the file is written to
				// storage under the name typed in.
				if(((RadioButton)pgnView.findViewById(R.id.PgnEmail)).isChecked()) exportPgn(true,((EditText)pgnView.findViewById(R.id.PgnFileName)).getText().toString()); else {
					exportPgn(false,((EditText)pgnView.findViewById(R.id.PgnFileName)).getText().toString());
				}
			}
		}
	}

	@Override
	public void onGoToStart() {
		handler.sendMessage(Message.obtain(handler, 6));
	}

	@Override
	public void onExit() {
		boardView.resetState();
		finish();
	}

	@Override
	public void fingerWhite() {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first result is checked, and request 1 is the PGN export from the menu.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
			if(requestCode==1) showPgnDialog();
		}
	}
	
}

/*
 * Edits a chess position. The pieces are placed through the board view, and a dialog sets the side
 * to move, castling rights and en-passant square, which are rebuilt into a FEN string. The fen
 * field mirrors the view on pause and exit and is restored in onResume. On exit a yes/no dialog
 * either returns the FEN to the caller with result code 666 or closes without setting a result.
 * Three dialogs are made from one builder, and a typed FEN is applied through handler message 1.
 */
package com.telbeza.chess;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.talvafen.android.R;

import java.util.StringTokenizer;

import ui.BaseGameActivity;
import ui.GameActionListener;

public class SetupBoardActivity extends BaseGameActivity implements GameActionListener, DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * Starts as the standard start position. onCreate replaces it with the "fen" extra, and
	 * onResume puts it on the board.
	 */
	public String fen;
	public AlertDialog fenDialog;
	public EditText fenInput;
	public View setupView;
	public AlertDialog setupDialog;
	public AlertDialog saveDialog;

	public SetupBoardActivity() {
		fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	}

	@Override
	public void handleMessage(Message msg) {
		// apply the FEN typed in the dialog, restoring the previous one if it is invalid
		if (msg.what == 1) {
			// Kept so that a rejected FEN can be undone.
			String savedFen = boardView.getFen();
			try {
				boardView.setPosition(fenInput.getText().toString(), 0, 0, true, true);
			} catch (Exception e) {
				// When setPosition throws, the FEN dialog reopens with the typed text and the
				// board goes back to savedFen.
				fenDialog.show();
				showToast(R.string.error_fen);
				boardView.setPosition(savedFen, 0, 0, true, true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the base class already runs in edit mode.
		editMode = true;
		super.onCreate(savedInstanceState);
		boardView.setPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 0, 0, true, true);
		// Saved state comes first because onSaveInstanceState writes the current FEN under the
		// same "fen" key.
		Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		fen = extras.getString("fen");
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// All three dialogs share these settings and buttons. The FEN dialog adds the EditText;
		// the setup dialog replaces the view and clears the message.
		b.setCancelable(false);
		b.setPositiveButton(R.string.dialog_yes, this);
		b.setNegativeButton(R.string.dialog_no, this);
		b.setTitle(R.string.menu_setup_board);
		b.setMessage(R.string.setup_save);
		saveDialog = b.create();
		b.setTitle(R.string.menu_fen);
		b.setMessage(R.string.dialog_fen);
		fenInput = new EditText(this);
		b.setView(fenInput);
		fenDialog = b.create();
		setupView = LayoutInflater.from(this).inflate(R.layout.setup, null);
		b.setMessage(null);
		b.setTitle(R.string.menu_setup_board);
		b.setView(setupView);
		setupDialog = b.create();
	}

	@Override
	public void onMenuAction(View anchor) {
		if (popupMenu == null) {
			popupMenu = new PopupMenu(this, anchor);
			popupMenu.getMenuInflater().inflate(R.menu.setup, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(this);
		}
		popupMenu.show();
	}

	/**
	 * Pieces are moved by the view itself; this only plays sound and vibration feedback.
	 */
	@Override
	public void onUserMove(int move) {
		if (soundEnabled) {
			playSound(1);
		}
		if (vibrationEnabled) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(40);
		}
	}

	@Override
	public void onExit() {
		// Captures the position before asking; the answer is handled in onClick.
		fen = boardView.getFen();
		saveDialog.show();
	}

	@Override
	public void onGoToEnd() {

	}

	@Override
	public void onPause() {
		super.onPause();
		// Snapshot read back by onResume, so the same position is redrawn.
		fen = boardView.getFen();
	}

	@Override
	public void onResume() {
		super.onResume();
		boardView.setPosition(fen, 0, 0, true, true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fen", boardView.getFen());
	}

	@Override
	public void onGoBack() {

	}

	@Override
	public void fingerWhite() {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog.equals(fenDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				handler.sendMessage(Message.obtain(handler, 1));
			}
		} else if (dialog.equals(saveDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				final Intent result = new Intent();
				result.putExtra("fen", fen);
				// Only "yes" sets a result. Either button then closes the activity.
				setResult(666, result);
			}
			finish();
		} else if (dialog.equals(setupDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				fen = boardView.getFen();
				// Keeps only the first FEN field, the piece placement. The other fields come from
				// the dialog controls.
				StringTokenizer tk = new StringTokenizer(fen);
				final StringBuilder line = new StringBuilder(tk.nextToken());
				line.append(" ");
				line.append(((CheckBox) setupView.findViewById(R.id.SetupTurn)).isChecked() ? "w" : "b");
				line.append(" ");
				// Records the length before the castling flags so an empty set can be written as
				// "-". For example, checking only White kingside and Black queenside gives "Kq".
				int length = line.length();
				if (((CheckBox) setupView.findViewById(R.id.SetupCastlingWhiteKingside)).isChecked()) {
					line.append("K");
				}
				if (((CheckBox) setupView.findViewById(R.id.SetupCastlingWhiteQueenside)).isChecked()) {
					line.append("Q");
				}
				if (((CheckBox) setupView.findViewById(R.id.SetupCastlingBlackKingside)).isChecked()) {
					line.append("k");
				}
				if (((CheckBox) setupView.findViewById(R.id.SetupCastlingBlackQueenside)).isChecked()) {
					line.append("q");
				}
				if (length == line.length()) {
					line.append("-");
				}
				line.append(" ");
				// The en-passant field is the string-array entry at the spinner's position. The
				// halfmove and fullmove counters are always written as "0 0".
				fen = line.append(getResources().getStringArray(R.array.setup_enpassant_values)[((Spinner) setupView.findViewById(R.id.SetupEnpassantSquare)).getSelectedItemPosition()]).append(" 0 0").toString();
				boardView.setPosition(fen, 0, 0, true, true);
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_turn_castling_passant) {
			// Presets the dialog controls from the current FEN's second to fourth fields: side to
			// move, castling and en passant.
			fen = boardView.getFen();
			StringTokenizer tk = new StringTokenizer(fen);
			tk.nextToken();
			((CheckBox) setupView.findViewById(R.id.SetupTurn)).setChecked("w".equals(tk.nextToken()));
			String castling = tk.nextToken();
			((CheckBox) setupView.findViewById(R.id.SetupCastlingWhiteKingside)).setChecked(castling
			.indexOf("K") >= 0);
			((CheckBox) setupView.findViewById(R.id.SetupCastlingWhiteQueenside)).setChecked(castling
			.indexOf("Q") >= 0);
			((CheckBox) setupView.findViewById(R.id.SetupCastlingBlackKingside)).setChecked(castling
			.indexOf("k") >= 0);
			((CheckBox) setupView.findViewById(R.id.SetupCastlingBlackQueenside)).setChecked(castling
			.indexOf("q") >= 0);
			String enPassant = tk.nextToken();
			String[] enPassantValues = getResources().getStringArray(R.array.setup_enpassant_values);
			// If no entry matches, the spinner keeps its previous selection.
			for (int i = 0; i < enPassantValues.length; i++) {
				if (enPassantValues[i].equals(enPassant)) {
					((Spinner) setupView.findViewById(R.id.SetupEnpassantSquare)).setSelection(i);
				}
			}
			setupDialog.show();
			return true;
		}
		if (item.getItemId() == R.id.menu_start_position) {
			boardView.setPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 0, 0, true, true);
			return true;
		}
		if (item.getItemId() == R.id.menu_empty_board) {
			boardView.setPosition("8/8/8/8/8/8/8/8 w - - 0 0", 0, 0, true, true);
			return true;
		}
		if (item.getItemId() == R.id.menu_fen) {
			fenInput.setText(boardView.getFen());
			fenDialog.show();
			return true;
		}
		return super.onMenuItemClick(item);
	}

	@Override
	public void onGoToStart() {

	}

	@Override
	public void onGoForward() {

	}

	@Override
	public void fingerBlack() {

	}
}

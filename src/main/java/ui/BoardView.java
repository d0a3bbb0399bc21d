package ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvafen.android.R;
import com.telbeza.chess.CapturedPiecesView;
import com.telbeza.chess.ChessBoard2d;

import java.util.Arrays;
import java.util.HashSet;

import chess.Board;
import notation.MoveParser;

/**
 * The board model ChessBoard2d draws: the pieces of the shown position, selection, drag and
 * marks, and the players and clocks shown beside it. Squares 0..63 run a8, b8 .. h1; 64..69 are
 * the white spare pieces "PNBRQK" and 70..75 the black ones, shown in setup mode (showCaptured).
 * A tap or drag on the squares becomes a move for the listener's onUserMove.
 */
public class BoardView {
	/** Set when a theme was installed or cleared, so refresh reloads the board art. */
	public static boolean themeDirty = false;

	public Activity activity;
	public GameActionListener listener;
	public ChessBoard2d chessBoard;
	public CapturedPiecesView capturedView;
	public TextView topName, bottomName, topClock, bottomClock;
	public View navigation;

	// position
	public char[] squares = new char[64];
	public String fen;
	/**
	 * The FEN fields after the placement. The default has white to move and no castling.
	 */
	public String fenTail = "w - - 0 1";
	public boolean whiteToMove = true;
	public boolean gameOver;
	/** The position as a chess.Board, for the legal moves; null in setup mode. */
	public Board position;
	/**
	 * Moves are ints, and 0 means none.
	 */
	public int lastMove, markedMove, premove;

	// input
	public boolean inputEnabled;
	public boolean moveInputEnabled = true;
	public boolean allowDrag = true;
	public boolean confirmMoves;
	/**
	 * -1 means nothing is selected. A value above 63 is a spare piece in hand.
	 */
	public int selectedSquare = -1;
	public int highlightSquare = -1;
	/**
	 * ' ' while nothing is being dragged.
	 */
	public char dragPiece = ' ';
	public HashSet<Integer> legalTargets = new HashSet<Integer>();

	// display
	public boolean whiteAtBottom = true;
	public boolean showCaptured;
	public boolean showCoordinates = true;
	public boolean showLegal = true;
	public boolean showHighlight = true;
	public boolean hideHighlight;
	public boolean showHover;
	public boolean showDrag = true;
	public boolean showDragLine;
	public boolean flipVertical;
	public String markStyle = "arrow";
	/** Milliseconds a piece takes to move to its square. */
	public int speed;
	public boolean navigationEnabled = true;
	public boolean viewerMode, problemMode, showMoveList = true, showInitialMessage = true, active;

	// players and clocks
	public String whiteName, blackName;
	public String whiteRating, blackRating;
	public String whiteTitle, blackTitle;
	public String whiteInfo, blackInfo;
	public String whitePlayerInfo, blackPlayerInfo;
	public String whitePlayerDetails, blackPlayerDetails;
	public String examinedWhiteInfo, examinedBlackInfo;
	/** Time used (or, when lastTime is 0, time shown) by each side, in ms. */
	public long whiteTime, blackTime;
	/** When the side to move started thinking; 0 while the clocks are stopped. */
	public long lastTime;
	public boolean showClocks = true;
	public int increment, bonus;

	public BoardView(Activity activity, GameActionListener listener) {
		this.activity = activity;
		this.listener = listener;
		chessBoard = activity.findViewById(R.id.ChessBoard);
		capturedView = activity.findViewById(R.id.CapturedPieces);
		topName = activity.findViewById(R.id.TopName);
		bottomName = activity.findViewById(R.id.BottomName);
		topClock = activity.findViewById(R.id.TopClock);
		bottomClock = activity.findViewById(R.id.BottomClock);
		navigation = activity.findViewById(R.id.Navigation);
		chessBoard.setChessBoard(this);
		capturedView.setChessBoard(this);
		clearPosition();
	}

	/**
	 * Shows a position. Throws IllegalArgumentException for a FEN whose piece placement is not
	 * 8 ranks of 8 squares; the shown position is then unchanged.
	 */
	public void setPosition(String fen, int lastMove, int markedMove, boolean inputEnabled, boolean animate) {
		// Splits at the first whitespace only, so the tail keeps its own fields.
		String[] parts = fen.trim().split("\\s+", 2);
		// Parsed into a new array, so a bad FEN throws before any field changes.
		char[] placed = new char[64];
		String[] ranks = parts[0].split("/");
		if (ranks.length != 8)
			throw new IllegalArgumentException(fen);
		for (int r = 0; r < 8; r++) {
			int sq = r * 8;
			for (char c : ranks[r].toCharArray()) {
				if (c >= '1' && c <= '8') {
					// A digit run stops at the end of its rank.
					for (int n = c - '0'; n > 0 && sq < r * 8 + 8; n--)
						placed[sq++] = ' ';
				} else if ("PNBRQKpnbrqk".indexOf(c) >= 0 && sq < r * 8 + 8) {
					placed[sq++] = c;
				} else {
					throw new IllegalArgumentException(fen);
				}
			}
			// A rank with fewer than 8 squares is rejected.
			if (sq != r * 8 + 8)
				throw new IllegalArgumentException(fen);
		}
		// With no fields after the placement, white is to move.
		String tail = parts.length > 1 ? parts[1] : "w - - 0 1";
		// Any tail not starting with "b" means white is to move.
		boolean white = !tail.startsWith("b");
		Board b = null;
		// In setup mode position stays null, so no legal moves are computed.
		if (!showCaptured) {
			b = new Board();
			b.setFen(parts[0] + " " + tail, null);
		}
		// A move that passed the turn ends the mover's thinking time.
		if (lastTime != 0 && this.fen != null && lastMove != 0 && white != whiteToMove) {
			long now = System.currentTimeMillis();
			if (whiteToMove)
				whiteTime += now - lastTime;
			else
				blackTime += now - lastTime;
			lastTime = now;
		}
		// The fields are set only after the parse and the Board setup have succeeded.
		squares = placed;
		fenTail = tail;
		whiteToMove = white;
		position = b;
		gameOver = b != null && b.getGameResult() != 0;
		this.fen = fen;
		this.lastMove = lastMove;
		this.markedMove = markedMove;
		// Input needs both the caller's flag and moveInputEnabled.
		this.inputEnabled = inputEnabled && moveInputEnabled;
		// A 200 ms animation, or none.
		speed = animate ? 200 : 0;
		selectedSquare = -1;
		dragPiece = ' ';
		legalTargets.clear();
		refresh();
	}

	public String getFen() {
		// Rebuilt from squares, so edits made in setup mode show up. The tail is the one from the
		// last setPosition.
		return Board.placement(squares) + " " + fenTail;
	}

	/** Empties the board. */
	public void clearPosition() {
		Arrays.fill(squares, ' ');
		fen = null;
		lastMove = 0;
		resetState();
	}

	/** Drops the selection, the drag and the marks. */
	public void resetState() {
		selectedSquare = -1;
		highlightSquare = -1;
		dragPiece = ' ';
		legalTargets.clear();
		markedMove = 0;
		premove = 0;
	}

	public void setWhiteAtBottom(boolean whiteAtBottom) {
		this.whiteAtBottom = whiteAtBottom;
	}

	public void setNavigationEnabled(boolean enabled) {
		navigationEnabled = enabled;
	}

	public boolean isWhiteView() {
		return whiteAtBottom;
	}

	public char pieceAt(int square) {
		if (square < 0 || square > 63)
			return ' ';
		// The dragged piece is drawn under the pointer, not on its square.
		if (dragPiece != ' ' && square == selectedSquare)
			return ' ';
		return squares[square];
	}

	/**
	 * Material balance of piece type i of "PNBRQK": white's count minus black's, so a positive
	 * value is that many black pieces captured.
	 */
	public int getCapturedCount(int i) {
		int count = 0;
		for (char c : squares) {
			// For example, 8 white pawns and 6 black pawns give 2.
			if (c == "PNBRQK".charAt(i))
				count++;
			else if (c == "pnbrqk".charAt(i))
				count--;
		}
		return count;
	}

	/** A pointer on a square (-1 outside the board): action 0 down, 1 move, 2 up. */
	public void onSquareAction(int square, int action) {
		highlightSquare = square;
		if (action == 0) {
			// Squares above 63 are the spare pieces.
			if (square > 63 && square == selectedSquare) {
				// A tap on the spare piece in hand puts it back.
				selectedSquare = -1;
			} else if (canSelect(square)) {
				if (square != selectedSquare)
					select(square);
				if (allowDrag)
					dragPiece = square > 63 ? spare(square) : squares[square];
			} else if (selectedSquare != -1) {
				moveTo(square);
			}
		} else if (action == 2 && dragPiece != ' ') {
			dragPiece = ' ';
			// Releasing on the start square keeps the selection, so a second tap can finish the
			// move.
			if (square != selectedSquare)
				moveTo(square);
		}
		chessBoard.updatePieces();
	}

	public boolean canSelect(int square) {
		if (showCaptured) {
			// With a spare piece in hand, a tap on the board places it.
			return square > 63 || (square >= 0 && squares[square] != ' ' && selectedSquare < 64);
		}
		if (square < 0 || square > 63 || squares[square] == ' ')
			return false;
		// Only the pieces of the side to move can be selected.
		return Character.isUpperCase(squares[square]) == whiteToMove;
	}

	public void select(int square) {
		selectedSquare = square;
		legalTargets.clear();
		if (position == null)
			return;
		for (int to = 0; to < 64; to++) {
			// Promotions are tried as a queen, so the promotion squares count as targets. For
			// example, a pawn on e7 checks "e7e8q".
			if (MoveParser.parseMove(position, uci(square, to) + (isPromotion(square, to) ? "q" : ""), true) != 0)
				legalTargets.add(to);
		}
	}

	/** Moves the selected piece to square, or in setup mode edits the board. */
	public void moveTo(final int to) {
		final int from = selectedSquare;
		if (showCaptured) {
			if (from > 63) {
				// A spare piece stays in hand; putting it on the same piece removes that piece.
				if (to < 0 || to > 63)
					return;
				// Placing a piece on the same piece toggles it off.
				squares[to] = squares[to] == spare(from) ? ' ' : spare(from);
			} else {
				// Dropped off the board, a piece is removed.
				if (to >= 0 && to < 64)
					squares[to] = squares[from];
				squares[from] = ' ';
				selectedSquare = -1;
			}
			// Sent as from<<6|to, with off-board -1 taken as 0. For example, from 12 to 28 gives
			// 796.
			listener.onUserMove((Math.max(from, 0) & 0x3f) << 6 | (Math.max(to, 0) & 0x3f));
			refresh();
			return;
		}
		// Read before the targets are cleared.
		boolean legal = legalTargets.contains(to);
		selectedSquare = -1;
		legalTargets.clear();
		// Off the board, the selection is simply dropped.
		if (to < 0 || to > 63)
			return;
		// A promotion that is not legal goes to play, which refuses it and redraws the pieces.
		if (isPromotion(from, to) && legal) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.board_promotion)
					.setItems(R.array.board_promotion_labels, (dialog, which) -> play(from, to, "qrbn".substring(which, which + 1)))
					.setOnCancelListener(dialog -> chessBoard.updatePieces())
					.show();
			return;
		}
		play(from, to, "");
	}

	public void play(int from, int to, String promotion) {
		final int move = MoveParser.parseMove(position, uci(from, to) + promotion, true);
		if (move == 0) {
			chessBoard.updatePieces();
			return;
		}
		// A copy is kept so that No can restore the board.
		final char[] before = squares.clone();
		// The piece is shown on its new square at once; the caller's setPosition follows.
		squares[to] = promotion.isEmpty() ? squares[from] : (whiteToMove ? promotion.toUpperCase() : promotion).charAt(0);
		squares[from] = ' ';
		chessBoard.updatePieces();
		if (!confirmMoves) {
			listener.onUserMove(move);
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.board_confirm_move)
				.setMessage(uci(from, to) + promotion)
				.setPositiveButton(R.string.dialog_yes, (dialog, which) -> listener.onUserMove(move))
				.setNegativeButton(R.string.dialog_no, (dialog, which) -> {
					squares = before;
					chessBoard.updatePieces();
				})
				.setCancelable(false)
				.show();
	}

	public boolean isPromotion(int from, int to) {
		// A white pawn reaching rank 8 (squares 0..7), or a black pawn reaching rank 1 (squares
		// 56..63).
		return (squares[from] == 'P' && to < 8) || (squares[from] == 'p' && to > 55);
	}

	public static char spare(int square) {
		// 64 gives 'P', and 70 gives 'p'.
		return "PNBRQKpnbrqk".charAt(square - 64);
	}

	public static String uci(int from, int to) {
		// For example, 52 and 36 give "e2e4".
		return "" + (char) ('a' + from % 8) + (8 - from / 8) + (char) ('a' + to % 8) + (8 - to / 8);
	}

	/** Shows the players, the clocks and the pieces. */
	public void refresh() {
		if (themeDirty) {
			themeDirty = false;
			// The art is reloaded once per theme change.
			chessBoard.loadBitmaps(false);
		}
		topName.setText(playerText(!whiteAtBottom));
		bottomName.setText(playerText(whiteAtBottom));
		// In viewer mode the clocks are hidden.
		int clocks = showClocks && !viewerMode ? View.VISIBLE : View.GONE;
		topClock.setVisibility(clocks);
		bottomClock.setVisibility(clocks);
		topClock.setText(clockText(!whiteAtBottom));
		bottomClock.setText(clockText(whiteAtBottom));
		navigation.setVisibility(navigationEnabled ? View.VISIBLE : View.GONE);
		capturedView.postInvalidate();
		chessBoard.updatePieces();
	}

	public String playerText(boolean white) {
		StringBuilder s = new StringBuilder();
		String title = white ? whiteTitle : blackTitle;
		String name = white ? whiteName : blackName;
		String rating = white ? whiteRating : blackRating;
		if (title != null && !title.isEmpty())
			s.append(title).append(' ');
		// A null name shows as empty.
		s.append(name != null ? name : "");
		if (rating != null && !rating.isEmpty())
			s.append(" (").append(rating).append(')');
		// Each non-empty info line goes on its own line under the name.
		for (String line : white ? new String[]{whiteInfo, whitePlayerInfo, whitePlayerDetails, examinedWhiteInfo}
				: new String[]{blackInfo, blackPlayerInfo, blackPlayerDetails, examinedBlackInfo}) {
			if (line != null && !line.isEmpty())
				s.append('\n').append(line);
		}
		return s.toString();
	}

	public String clockText(boolean white) {
		long time = white ? whiteTime : blackTime;
		// The side to move's clock runs from lastTime until the game is over.
		if (lastTime != 0 && !gameOver && white == whiteToMove)
			time += System.currentTimeMillis() - lastTime;
		long seconds = time / 1000;
		// For example, 3725 s shows "1:02:05" and 125 s shows "2:05".
		String s = seconds >= 3600 ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
				: String.format("%d:%02d", seconds / 60, seconds % 60);
		// The increment is shown as " +N".
		return increment > 0 ? s + " +" + increment : s;
	}
}

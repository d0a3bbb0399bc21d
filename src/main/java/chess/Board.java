package chess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A chess position with its move history and the rules.
 * Squares run 0 = a8, 1 = b8 .. 7 = h8, 8 = a7 .. 56 = a1 .. 63 = h1. Pieces are the chars of
 * "PNBRQKpnbrqk", ' ' for an empty square. A move int holds the from-square in bits 6..11, the
 * to-square in bits 0..5 and the promotion piece in bits 12..14 (1 knight, 2 bishop, 3 rook,
 * 4 queen). Castling is the king's move to the g or c file when king and rook stand on their
 * standard squares (e1 and a1/h1), otherwise the king taking its own rook (chess960).
 */
public class Board {
	/**
	 * Chess960 position 518 is this setup: 518 & 15 = 6 picks "--B--B--" and 518 >>> 4 = 32 picks
	 * "RNQKNR", giving RNBQKBNR. The two tables give 16 x 60 = 960 positions.
	 */
	public static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	/** Chess960: bishops[n & 15] puts one bishop on a light and one on a dark square. */
	public static final String[] CHESS960_BISHOPS = {
		"BB------", "B--B----", "B----B--", "B------B", "-BB-----", "--BB----", "--B--B--", "--B----B",
		"-B--B---", "---BB---", "----BB--", "----B--B", "-B----B-", "---B--B-", "-----BB-", "------BB" };
	/** Chess960: pieces[n >>> 4] fills the six free squares, the king between the rooks. */
	public static final String[] CHESS960_PIECES = {
		"QNNRKR", "NQNRKR", "NNQRKR", "NNRQKR", "NNRKQR", "NNRKRQ", "QNRNKR", "NQRNKR", "NRQNKR", "NRNQKR",
		"NRNKQR", "NRNKRQ", "QNRKNR", "NQRKNR", "NRQKNR", "NRKQNR", "NRKNQR", "NRKNRQ", "QNRKRN", "NQRKRN",
		"NRQKRN", "NRKQRN", "NRKRQN", "NRKRNQ", "QRNNKR", "RQNNKR", "RNQNKR", "RNNQKR", "RNNKQR", "RNNKRQ",
		"QRNKNR", "RQNKNR", "RNQKNR", "RNKQNR", "RNKNQR", "RNKNRQ", "QRNKRN", "RQNKRN", "RNQKRN", "RNKQRN",
		"RNKRQN", "RNKRNQ", "QRKNNR", "RQKNNR", "RKQNNR", "RKNQNR", "RKNNQR", "RKNNRQ", "QRKNRN", "RQKNRN",
		"RKQNRN", "RKNQRN", "RKNRQN", "RKNRNQ", "QRKRNN", "RQKRNN", "RKQRNN", "RKRQNN", "RKRNQN", "RKRNNQ" };

	private static final String PIECES = "PNBRQKpnbrqk";
	/**
	 * Direction pairs are (file, rank) steps, with rank counted upwards from white's side. The
	 * square index instead falls going up.
	 */
	private static final int[][] KNIGHT = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
	private static final int[][] ORTHO = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
	private static final int[][] DIAG = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
	private static final int[][] KING = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
	// Two Zobrist tables of 800 numbers: 12 pieces x 64 squares, 4 castling rights, 8 en passant files, side.
	private static final long[] ZOBRIST = new long[1600];
	static {
		// A fixed seed gives every run the same numbers, so the same position always gets the same
		// key.
		Random random = new Random(960);
		for (int i = 0; i < ZOBRIST.length; i++)
			ZOBRIST[i] = random.nextLong();
	}

	/** The position before a move, with the move and its SAN. */
	private static class State {
		/**
		 * restore takes these arrays over rather than copying them, so a State may be restored at
		 * most once.
		 */
		char[] squares;
		boolean white;
		int[] castle;
		int ep, halfMoves, move;
		long high, low;
		String san;
	}

	/** The game is chess960. Castling follows the position either way; setFen sets this from its mode. */
	public boolean chess960;
	/** Ply counts: the ply of the initial position and of the current one. */
	public int moveCount, initialMoveCount;
	public String initialFen;

	private char[] squares = new char[64];
	private boolean white;
	// Rook squares of the castling rights K, Q, k, q; -1 when the right is gone.
	private int[] castle = new int[4];
	private int ep, halfMoves;
	private final List<State> history = new ArrayList<>();

	public Board() {
		setStartPosition();
	}

	public void setStartPosition() {
		setFen(START_FEN, null);
	}

	/** Sets the position and forgets the moves; chess960 becomes true for mode "chess960", else false. */
	public void setFen(String fen, String mode) {
		// Missing fields default to white to move, no castling, no en passant square, 0 half moves
		// and move 1.
		String[] fields = fen.trim().split("\\s+");
		Arrays.fill(squares, ' ');
		int s = 0;
		for (char c : fields[0].toCharArray()) {
			// A digit skips that many empty squares. '/' is only skipped, so row lengths are not
			// checked, and more than 64 squares throws ArrayIndexOutOfBoundsException.
			if (Character.isDigit(c))
				s += c - '0';
			else if (c != '/')
				squares[s++] = c;
		}
		white = fields.length < 2 || fields[1].equals("w");
		Arrays.fill(castle, -1);
		for (char c : (fields.length > 2 ? fields[2] : "-").toCharArray()) {
			int i = "KQkq".indexOf(c);
			if (i < 0)
				continue;
			// The right belongs to the outermost rook on that side of the king.
			int king = king(i < 2), row = i < 2 ? 56 : 0;
			char rook = i < 2 ? 'R' : 'r';
			// Walks from the h file (K, k) or the a file (Q, q) towards the king's file and keeps
			// the first rook met. In the start position K gives 63, h1.
			for (int f = (i % 2 == 0 ? 7 : 0); f != (king & 7); f += (i % 2 == 0 ? -1 : 1)) {
				if (squares[row + f] == rook) {
					castle[i] = row + f;
					break;
				}
			}
		}
		// The en passant square is kept even when no pawn can take; key ignores it then.
		ep = fields.length > 3 && !fields[3].equals("-") ? square(fields[3]) : -1;
		halfMoves = fields.length > 4 ? Integer.parseInt(fields[4]) : 0;
		// A full move number below 1 counts as 1. A non-number throws NumberFormatException.
		int fullMoves = fields.length > 5 ? Math.max(1, Integer.parseInt(fields[5])) : 1;
		// Black to move at move 12 gives 2 x 11 + 1 = 23.
		moveCount = initialMoveCount = 2 * (fullMoves - 1) + (white ? 0 : 1);
		history.clear();
		chess960 = "chess960".equals(mode);
		// Rebuilt by getFen, so missing fields come out in full form.
		initialFen = getFen();
	}

	public String getFen() {
		StringBuilder b = new StringBuilder(placement(squares));
		b.append(white ? " w " : " b ");
		int length = b.length();
		for (int i = 0; i < 4; i++)
			if (castle[i] >= 0)
				b.append("KQkq".charAt(i));
		if (b.length() == length)
			b.append('-');
		// Ply 23 gives 23 / 2 + 1 = 12.
		b.append(' ').append(ep < 0 ? "-" : name(ep)).append(' ').append(halfMoves).append(' ').append(moveCount / 2 + 1);
		return b.toString();
	}

	/** The FEN's first field for 64 squares a8..h1, ' ' for empty. */
	public static String placement(char[] squares) {
		StringBuilder b = new StringBuilder();
		for (int row = 0; row < 8; row++) {
			int empty = 0;
			for (int f = 0; f < 8; f++) {
				char p = squares[row * 8 + f];
				if (p == ' ') {
					empty++;
					continue;
				}
				if (empty > 0)
					b.append(empty);
				empty = 0;
				b.append(p);
			}
			if (empty > 0)
				b.append(empty);
			if (row < 7)
				b.append('/');
		}
		return b.toString();
	}

	public char pieceAt(int square) {
		return squares[square];
	}

	public boolean isWhiteToMove() {
		return white;
	}

	/** Plays a legal move; any other move is ignored. */
	public void playMove(int move) {
		// The move must equal a generated one, promotion bits included. A pawn reaching the last
		// rank without a promotion piece is therefore ignored.
		List<Integer> legal = getLegalMoves();
		if (!legal.contains(move))
			return;
		State state = save();
		state.move = move;
		// Key and SAN describe the position before the move, so they are taken before apply.
		state.high = keyHigh();
		state.low = keyLow();
		state.san = san(move, legal);
		apply(move);
		history.add(state);
		moveCount++;
		// The check mark needs the position after the move. The state is already in the history,
		// so the suffix is kept.
		if (inCheck())
			state.san += getLegalMoves().isEmpty() ? "#" : "+";
	}

	public void undoMove() {
		if (history.isEmpty())
			return;
		restore(history.remove(history.size() - 1));
		moveCount--;
	}

	/** Goes back to the initial position and forgets the moves. */
	public void clearMoves() {
		if (history.isEmpty())
			return;
		// The first state holds the position before the first move, which is the initial one.
		restore(history.get(0));
		history.clear();
		moveCount = initialMoveCount;
	}

	/** The last move played, 0 when none. */
	public int getLastMove() {
		return history.isEmpty() ? 0 : history.get(history.size() - 1).move;
	}

	/** The SAN of the move played at the given ply (initialMoveCount <= ply < moveCount). */
	public String getMoveNotation(int ply) {
		return history.get(ply - initialMoveCount).san;
	}

	/**
	 * The moves since initialFen in UCI notation, separated by spaces. Castling is written as the
	 * king's move to the g or c file, as an engine reads it unless UCI_Chess960 is on.
	 */
	public String getMoveHistory() {
		StringBuilder b = new StringBuilder();
		for (State s : history) {
			if (b.length() > 0)
				b.append(' ');
			int promotion = (s.move >>> 12) & 7, from = (s.move >>> 6) & 63, to = s.move & 63;
			// A king taking its own rook becomes the king's move to the g or c file: king b1 (57)
			// takes rook a1 (56) gives c1 (58). Standard castling is already stored that way.
			if (s.squares[to] == (s.white ? 'R' : 'r') && s.squares[from] == (s.white ? 'K' : 'k'))
				to = (from & 56) + (to > from ? 6 : 2);
			b.append(name(from)).append(name(to));
			if (promotion != 0)
				b.append("nbrq".charAt(promotion - 1));
		}
		return b.toString();
	}

	/** 1 white won, -1 black won, 99 draw, 0 running. */
	public int getGameResult() {
		// With no legal moves, the side in check has lost and otherwise it is stalemate. This is
		// tested first, so mate on the hundredth half move still wins.
		if (getLegalMoves().isEmpty())
			return inCheck() ? (white ? -1 : 1) : 99;
		if (halfMoves >= 100)
			return 99;
		long high = keyHigh(), low = keyLow();
		// The current position counts once, plus each earlier one in the history with both key
		// halves equal. Positions before initialFen are not known.
		int repetitions = 1;
		for (State s : history)
			if (s.high == high && s.low == low)
				repetitions++;
		if (repetitions >= 3)
			return 99;
		// Insufficient material: kings alone, a single minor piece, or bishops all on one colour.
		int minors = 0, knights = 0, bishopColours = 0;
		for (int s = 0; s < 64; s++) {
			char p = Character.toUpperCase(squares[s]);
			if (p == 'P' || p == 'R' || p == 'Q')
				return 0;
			if (p == 'N') {
				minors++;
				knights++;
			} else if (p == 'B') {
				minors++;
				// Square colour is the parity of row plus file. (s >> 3) + s has that parity,
				// since s = 8 * row + file. Bit 0 or 1 marks a colour; 3 means both.
				bishopColours |= 1 << (((s >> 3) + s) & 1);
			}
		}
		// Two knights, or a knight with a bishop, still count as running.
		return minors <= 1 || (knights == 0 && bishopColours != 3) ? 99 : 0;
	}

	/**
	 * Two keys from separate halves of ZOBRIST. A repetition needs both to match.
	 */
	public long keyHigh() {
		return key(0);
	}

	public long keyLow() {
		return key(800);
	}

	public List<Integer> getLegalMoves() {
		List<Integer> moves = new ArrayList<>();
		for (int s = 0; s < 64; s++) {
			char p = squares[s];
			if (p == ' ' || Character.isUpperCase(p) != white)
				continue;
			switch (Character.toUpperCase(p)) {
				case 'P':
					pawnMoves(s, moves);
					break;
				case 'N':
					steps(s, KNIGHT, false, moves);
					break;
				case 'B':
					steps(s, DIAG, true, moves);
					break;
				case 'R':
					steps(s, ORTHO, true, moves);
					break;
				case 'Q':
					steps(s, DIAG, true, moves);
					steps(s, ORTHO, true, moves);
					break;
				case 'K':
					steps(s, KING, false, moves);
					castlingMoves(s, moves);
					break;
			}
		}
		// Removes from the end so that removals do not shift the indices still to be checked.
		for (int i = moves.size() - 1; i >= 0; i--)
			if (!legal(moves.get(i)))
				moves.remove(i);
		return moves;
	}

	private void pawnMoves(int s, List<Integer> moves) {
		// r counts ranks from white's side (0 = rank 1); dr is the pawn's forward step in r.
		int f = s & 7, r = 7 - (s >> 3), dr = white ? 1 : -1;
		int t = square(f, r + dr);
		if (squares[t] == ' ') {
			addPawnMove(s, t, moves);
			// t - 8 * dr is two ranks ahead: from e2 (52) with t = e3 (44) it gives e4 (36). The
			// start rank is r = 1 for white, 6 for black.
			if (r == (white ? 1 : 6) && squares[t - 8 * dr] == ' ')
				moves.add(s << 6 | (t - 8 * dr));
		}
		for (int df = -1; df <= 1; df += 2) {
			t = square(f + df, r + dr);
			// square gives -1 past the a or h file. The en passant square is empty, so it is
			// matched apart from enemies.
			if (t >= 0 && (t == ep || isEnemy(t)))
				addPawnMove(s, t, moves);
		}
	}

	private void addPawnMove(int s, int t, List<Integer> moves) {
		// Squares 0..7 are rank 8 and 56..63 rank 1. A pawn reaches only its far rank, so one test
		// serves both colours and gives four moves, one per promotion piece.
		if (t < 8 || t >= 56) {
			for (int promotion = 1; promotion <= 4; promotion++)
				moves.add(promotion << 12 | s << 6 | t);
		} else {
			moves.add(s << 6 | t);
		}
	}

	private void steps(int s, int[][] directions, boolean slide, List<Integer> moves) {
		for (int[] d : directions) {
			int f = s & 7, r = 7 - (s >> 3);
			while (true) {
				f += d[0];
				r += d[1];
				int t = square(f, r);
				// Stops off the board or on an own piece. An enemy square is added and then ends
				// the ray.
				if (t < 0 || (squares[t] != ' ' && !isEnemy(t)))
					break;
				moves.add(s << 6 | t);
				if (!slide || squares[t] != ' ')
					break;
			}
		}
	}

	private void castlingMoves(int king, List<Integer> moves) {
		// Rights 0 and 2 are king side (king to g, rook to f); 1 and 3 are queen side (king to c,
		// rook to d).
		for (int i = white ? 0 : 2; i < (white ? 2 : 4); i++) {
			int rook = castle[i];
			if (rook < 0 || squares[rook] != (white ? 'R' : 'r'))
				continue;
			int row = king & 56, kingTo = row + (i % 2 == 0 ? 6 : 2), rookTo = row + (i % 2 == 0 ? 5 : 3);
			boolean ok = true;
			// Every square the king or rook crosses is empty, and the king crosses no attacked square.
			for (int t = Math.min(Math.min(king, kingTo), Math.min(rook, rookTo)); t <= Math.max(Math.max(king, kingTo), Math.max(rook, rookTo)); t++)
				if (t != king && t != rook && squares[t] != ' ')
					ok = false;
			// The king's start, path and target must be unattacked, so castling out of or through
			// check is excluded.
			for (int t = Math.min(king, kingTo); t <= Math.max(king, kingTo); t++)
				if (attacked(t, !white))
					ok = false;
			// A king on the e file with its rook on the a or h file is encoded as the king's g or
			// c move; any other setup as king takes rook. apply and getMoveHistory read both
			// forms.
			boolean standard = (king & 7) == 4 && ((rook & 7) == 0 || (rook & 7) == 7);
			if (ok)
				moves.add(king << 6 | (standard ? kingTo : rook));
		}
	}

	private boolean legal(int move) {
		State state = save();
		apply(move);
		// apply has switched sides, so !white is the side that moved, whose king must not be
		// attacked.
		boolean ok = !attacked(king(!white), white);
		restore(state);
		return ok;
	}

	private boolean inCheck() {
		return attacked(king(white), !white);
	}

	private boolean attacked(int s, boolean byWhite) {
		int f = s & 7, r = 7 - (s >> 3);
		// A white pawn attacks from one rank below the square, a black pawn from one above.
		// pieceAt gives 0 off the board, which matches no pawn.
		int pr = byWhite ? r - 1 : r + 1;
		if (pieceAt(f - 1, pr) == (byWhite ? 'P' : 'p') || pieceAt(f + 1, pr) == (byWhite ? 'P' : 'p'))
			return true;
		return attackedBy(f, r, KNIGHT, false, byWhite ? "N" : "n") || attackedBy(f, r, KING, false, byWhite ? "K" : "k")
				|| attackedBy(f, r, ORTHO, true, byWhite ? "RQ" : "rq") || attackedBy(f, r, DIAG, true, byWhite ? "BQ" : "bq");
	}

	private boolean attackedBy(int f, int r, int[][] directions, boolean slide, String attackers) {
		for (int[] d : directions) {
			// Sliders look up to 7 squares. The first occupied square, or 0 off the board, ends
			// the ray.
			for (int i = 1; i < (slide ? 8 : 2); i++) {
				char p = pieceAt(f + i * d[0], r + i * d[1]);
				if (p != ' ') {
					if (p != 0 && attackers.indexOf(p) >= 0)
						return true;
					break;
				}
			}
		}
		return false;
	}

	/** Plays a move without checks or history. */
	private void apply(int move) {
		int from = (move >>> 6) & 63, to = move & 63, promotion = (move >>> 12) & 7;
		char p = squares[from];
		boolean isKing = p == 'K' || p == 'k', isPawn = p == 'P' || p == 'p';
		int newEp = -1;
		// Counts every move. Only a pawn move or a capture resets it; castling never does.
		halfMoves++;
		// Castling is recognised by the king moving onto its own rook or by two files, so both
		// encodings reach this branch.
		if (isKing && (squares[to] == (white ? 'R' : 'r') || Math.abs((to & 7) - (from & 7)) == 2)) {
			boolean kingSide = (to & 7) > (from & 7);
			// The rook comes from the castling right, not from the move's target.
			int rook = castle[(white ? 0 : 2) + (kingSide ? 0 : 1)], row = from & 56;
			// Both squares are cleared before placing, since in chess960 the king or rook may land
			// where the other stood.
			squares[from] = ' ';
			squares[rook] = ' ';
			squares[row + (kingSide ? 6 : 2)] = p;
			squares[row + (kingSide ? 5 : 3)] = white ? 'R' : 'r';
		} else {
			if (isPawn || squares[to] != ' ')
				halfMoves = 0;
			// En passant takes the pawn behind the target: white taking on e6 (20) removes e5
			// (28).
			if (isPawn && to == ep)
				squares[to + (white ? 8 : -8)] = ' ';
			if (isPawn && Math.abs(to - from) == 16)
				newEp = (from + to) / 2;
			if (promotion != 0)
				p = white ? "NBRQ".charAt(promotion - 1) : "nbrq".charAt(promotion - 1);
			squares[to] = p;
			squares[from] = ' ';
		}
		// A right goes when its rook's square is left or taken. Both of a colour's rights go when
		// its king moves.
		for (int i = 0; i < 4; i++)
			if (castle[i] == from || castle[i] == to || (isKing && (i < 2) == white))
				castle[i] = -1;
		ep = newEp;
		white = !white;
	}

	/**
	 * Runs on the position before the move.
	 */
	private String san(int move, List<Integer> legal) {
		int from = (move >>> 6) & 63, to = move & 63, promotion = (move >>> 12) & 7;
		char p = squares[from], type = Character.toUpperCase(p);
		if (type == 'K' && (squares[to] == (white ? 'R' : 'r') || Math.abs((to & 7) - (from & 7)) == 2))
			return (to & 7) > (from & 7) ? "O-O" : "O-O-O";
		StringBuilder b = new StringBuilder();
		// An en passant target is empty, so it is counted as a capture separately.
		boolean capture = squares[to] != ' ' || (type == 'P' && to == ep);
		if (type == 'P') {
			if (capture)
				b.append(name(from).charAt(0));
		} else {
			b.append(type);
			boolean ambiguous = false, sameFile = false, sameRank = false;
			for (int m : legal) {
				int other = (m >>> 6) & 63;
				if (other != from && (m & 63) == to && squares[other] == p) {
					ambiguous = true;
					sameFile |= (other & 7) == (from & 7);
					sameRank |= (other >> 3) == (from >> 3);
				}
			}
			// The file is added when no rival shares it, the rank when one does, and both when
			// rivals share the file and the rank. Knights on b1 and f1 going to d2 give "Nbd2".
			if (ambiguous && (!sameFile || sameRank))
				b.append(name(from).charAt(0));
			if (sameFile)
				b.append(name(from).charAt(1));
		}
		if (capture)
			b.append('x');
		b.append(name(to));
		if (promotion != 0)
			b.append('=').append("NBRQ".charAt(promotion - 1));
		return b.toString();
	}

	private long key(int table) {
		// Table layout: pieces 0..767 (piece index x 64 + square), castling 768..771, en passant
		// files 772..779, white to move 799.
		long key = white ? ZOBRIST[table + 799] : 0;
		for (int s = 0; s < 64; s++)
			if (squares[s] != ' ')
				key ^= ZOBRIST[table + PIECES.indexOf(squares[s]) * 64 + s];
		for (int i = 0; i < 4; i++)
			if (castle[i] >= 0)
				key ^= ZOBRIST[table + 768 + i];
		// The en passant file counts only when a pawn of the side to move stands beside the pawn.
		if (ep >= 0) {
			int pawn = ep + (white ? 8 : -8);
			char own = white ? 'P' : 'p';
			if (((ep & 7) > 0 && squares[pawn - 1] == own) || ((ep & 7) < 7 && squares[pawn + 1] == own))
				key ^= ZOBRIST[table + 772 + (ep & 7)];
		}
		return key;
	}

	/**
	 * Arrays are copied because apply changes them in place.
	 */
	private State save() {
		State s = new State();
		s.squares = squares.clone();
		s.white = white;
		s.castle = castle.clone();
		s.ep = ep;
		s.halfMoves = halfMoves;
		return s;
	}

	private void restore(State s) {
		squares = s.squares;
		white = s.white;
		castle = s.castle;
		ep = s.ep;
		halfMoves = s.halfMoves;
	}

	private int king(boolean whiteKing) {
		for (int s = 0; s < 64; s++)
			if (squares[s] == (whiteKing ? 'K' : 'k'))
				return s;
		return -1;
	}

	private boolean isEnemy(int s) {
		return squares[s] != ' ' && Character.isUpperCase(squares[s]) != white;
	}

	/** The piece at file f and rank r (0..7), 0 when off the board. */
	private char pieceAt(int f, int r) {
		int s = square(f, r);
		return s < 0 ? 0 : squares[s];
	}

	/**
	 * r 0 is rank 1, so e4 (f 4, r 3) gives 8 x 4 + 4 = 36. Off the board gives -1.
	 */
	private static int square(int f, int r) {
		return f < 0 || f > 7 || r < 0 || r > 7 ? -1 : 8 * (7 - r) + f;
	}

	/**
	 * The name is not checked; "e3" gives 44.
	 */
	private static int square(String name) {
		return square(name.charAt(0) - 'a', name.charAt(1) - '1');
	}

	private static String name(int s) {
		return "" + (char) ('a' + (s & 7)) + (char) ('8' - (s >> 3));
	}
}

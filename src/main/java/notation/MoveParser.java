package notation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chess.Board;

/** Reads a move in SAN or UCI notation into the move int of a legal move on a board. */
public class MoveParser {
	private static final Pattern UCI = Pattern.compile("([a-h][1-8])([a-h][1-8])([nbrq]?)");
	private static final Pattern SAN = Pattern.compile("([NBRQK]?)([a-h]?)([1-8]?)[-x]?([a-h][1-8])=?([NBRQnbrq]?)");

	/**
	 * Returns the legal move the text names, without playing it, or 0 when it names none or more
	 * than one. SAN may omit + and #; castling is O-O, O-O-O, 0-0 or 0-0-0. With allowUci, UCI
	 * (e2e4, e7e8q) is read too; a castling move may then name the king's target square or the
	 * king taking its own rook.
	 */
	public static int parseMove(Board board, String text, boolean allowUci) {
		// Check, mate and annotation marks are removed anywhere: "Nf3+!" becomes "Nf3".
		String s = text.trim().replaceAll("[+#!?]", "");
		Matcher m = UCI.matcher(s);
		if (allowUci && m.matches()) {
			// Squares count from a8 (0) to h1 (63), e.g. e2 is 52; promotion n, b, r, q is 1 to 4.
			int from = square(m.group(1)), to = square(m.group(2)), promotion = m.group(3).isEmpty() ? 0 : "nbrq".indexOf(m.group(3)) + 1;
			int found = 0;
			for (int move : board.getLegalMoves()) {
				if (((move >>> 6) & 63) != from)
					continue;
				// An exact from, to and promotion match wins at once; a castling read is kept only
				// as a fallback.
				if ((move & 63) == to && ((move >>> 12) & 7) == promotion)
					return move;
				if (isCastling(board, move)) {
					boolean kingSide = (move & 7) > (from & 7);
					// from & 56 is the rank's a-file square: e1 is 60, 56 + 6 is 62, g1.
					int kingTo = (from & 56) + (kingSide ? 6 : 2);
					// pieceAt(from) - 'K' + 'R' is the own rook ('K' to 'R', 'k' to 'r'); the
					// direction check picks the rook on the castling side.
					if (to == kingTo || (board.pieceAt(to) == board.pieceAt(from) - 'K' + 'R' && ((to & 7) > (from & 7)) == kingSide))
						found = move;
				}
			}
			return found;
		}
		// Upper-casing and replacing zeros accept "o-o" and "0-0-0" too.
		String castling = s.toUpperCase().replace('0', 'O');
		if (castling.equals("O-O") || castling.equals("O-O-O")) {
			for (int move : board.getLegalMoves())
				if (isCastling(board, move) && ((move & 7) > (((move >>> 6) & 63) & 7)) == (castling.length() == 3))
					return move;
			return 0;
		}
		m = SAN.matcher(s);
		if (!m.matches())
			return 0;
		// Only capital letters name pieces, so "bxc3" is a b-pawn capture, not a bishop.
		char piece = m.group(1).isEmpty() ? 'P' : m.group(1).charAt(0);
		int to = square(m.group(4)), promotion = m.group(5).isEmpty() ? 0 : "NBRQ".indexOf(m.group(5).toUpperCase()) + 1;
		int found = 0;
		for (int move : board.getLegalMoves()) {
			int from = (move >>> 6) & 63;
			String name = square(from);
			// Empty file or rank groups match any square; castling moves are left out, so "Kg1"
			// never castles.
			if ((move & 63) == to && Character.toUpperCase(board.pieceAt(from)) == piece && !isCastling(board, move)
					&& ((move >>> 12) & 7) == promotion && name.startsWith(m.group(2)) && name.endsWith(m.group(3))) {
				// A second match means the SAN is ambiguous.
				if (found != 0)
					return 0;
				found = move;
			}
		}
		return found;
	}

	private static boolean isCastling(Board board, int move) {
		int from = (move >>> 6) & 63, to = move & 63;
		char king = board.pieceAt(from);
		// A king moving two files, or onto its own rook, counts as castling.
		return (king == 'K' || king == 'k') && (board.pieceAt(to) == king - 'K' + 'R' || Math.abs((to & 7) - (from & 7)) == 2);
	}

	private static int square(String name) {
		return name.charAt(0) - 'a' + 8 * ('8' - name.charAt(1));
	}

	private static String square(int s) {
		return "" + (char) ('a' + (s & 7)) + (char) ('8' - (s >> 3));
	}
}

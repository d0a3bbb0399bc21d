package pgn;

import chess.Board;
import navigation.MoveNavigator;

/** Loads a PGN game into a board. */
public class PgnParser {

	/** Sets the board to the first game's start position and plays its moves, up to the first illegal one. */
	public static void loadPgn(Board board, String pgn) {
		// Only the first game of the text is read.
		MoveNavigator.goToEnd(board, GameParser.parse(pgn));
	}
}

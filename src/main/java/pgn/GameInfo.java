package pgn;

import java.util.ArrayList;
import java.util.List;

import chess.Board;

/** The tags and moves of one PGN game. */
public class GameInfo {
	/**
	 * Null when the tag is absent. result can also come from the movetext.
	 */
	public String event, site, date, round, white, black, result;
	/** The start position: the FEN tag, else the standard one. */
	public String fen = Board.START_FEN;
	/**
	 * Null when the Elo tag is absent or not a number.
	 */
	public Integer whiteRating, blackRating;
	/** The game's number within its file, set by whoever reads the file. */
	public int number;
	/** Moves, comments and the result, in order. */
	public List<GameNode> moves = new ArrayList<>();
}

/*
 * Builds a PGN with seven tags, today's date in the Date tag, and SetUp and FEN tags only when the
 * board's initial FEN is not the standard start. It then writes each ply from initialMoveCount to
 * moveCount, with the result as the last token, starting a new line before one would reach 80
 * characters.
 */
package pgn;

import java.text.SimpleDateFormat;
import java.util.Date;

import chess.Board;

/** Writes the game on a board as PGN. */
public class PgnConverter {

	/** A null site is written as "?", a null result as "*". */
	public String toPgn(Board board, String white, String black, String event, String site, String result) {
		if (result == null)
			result = "*";
		StringBuilder pgn = new StringBuilder();
		pgn.append("[Event \"").append(event).append("\"]\n");
		pgn.append("[Site \"").append(site != null ? site : "?").append("\"]\n");
		pgn.append("[Date \"").append(new SimpleDateFormat("yyyy.MM.dd").format(new Date())).append("\"]\n");
		pgn.append("[Round \"-\"]\n");
		pgn.append("[White \"").append(white).append("\"]\n");
		pgn.append("[Black \"").append(black).append("\"]\n");
		pgn.append("[Result \"").append(result).append("\"]\n");
		if (!Board.START_FEN.equals(board.initialFen))
			pgn.append("[SetUp \"1\"]\n[FEN \"").append(board.initialFen).append("\"]\n");
		pgn.append('\n');
		StringBuilder line = new StringBuilder();
		for (int ply = board.initialMoveCount; ply <= board.moveCount; ply++) {
			// The extra last iteration, where ply equals moveCount, writes the result instead of a
			// move.
			String token = ply == board.moveCount ? result : board.getMoveNotation(ply);
			// White's moves, and a first move by black, carry the move number.
			if (ply < board.moveCount && (ply % 2 == 0 || ply == board.initialMoveCount))
				token = (ply / 2 + 1) + (ply % 2 == 0 ? ". " : "... ") + token;
			// The check runs before appending, so a token that would push the line to 80
			// characters opens a new line.
			if (line.length() + token.length() >= 80) {
				pgn.append(line.toString().trim()).append('\n');
				line.setLength(0);
			}
			line.append(token).append(' ');
		}
		return pgn.append(line.toString().trim()).append('\n').toString();
	}
}

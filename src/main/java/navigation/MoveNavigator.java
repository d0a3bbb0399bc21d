package navigation;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import chess.Board;
import notation.MoveParser;
import pgn.GameInfo;
import pgn.GameNode;
import pgn.MoveNode;

/**
 * Steps a board through a game's move list. An index counts the list entries passed: 0 at the
 * start, one past a move after playing it, moves.size() at the end.
 */
public class MoveNavigator {

	public static int goToStart(Board board, GameInfo game) {
		board.setFen(game.fen, null);
		return 0;
	}

	/** Plays the first move at or after index and returns the index past it; moves.size() when none is left. */
	public static int goForward(Board board, GameInfo game, int index) {
		// Entries that are not MoveNodes are skipped, so the returned index can jump past several
		// entries at once.
		for (int i = index; i < game.moves.size(); i++)
			if (game.moves.get(i) instanceof MoveNode)
				return play(board, game.moves.get(i)) ? i + 1 : index;
		return game.moves.size();
	}

	/** Takes back the last move before index and returns its index. */
	public static int goBack(Board board, GameInfo game, int index) {
		// Starting one below index allows an index past the end; at 0 nothing is undone and index
		// comes back unchanged.
		for (int i = Math.min(index, game.moves.size()) - 1; i >= 0; i--) {
			if (game.moves.get(i) instanceof MoveNode) {
				// undoMove takes back the board's last move, so the board must stand at index when
				// this is called.
				board.undoMove();
				return i;
			}
		}
		return index;
	}

	/** Plays the moves before index from the start and returns index, or the index of a move that is illegal. */
	public static int goToMove(Board board, GameInfo game, int index) {
		// Replays from the start, so the board's position before the call does not matter.
		goToStart(board, game);
		index = Math.min(index, game.moves.size());
		for (int i = 0; i < index; i++)
			if (game.moves.get(i) instanceof MoveNode && !play(board, game.moves.get(i)))
				return i;
		return index;
	}

	public static int goToEnd(Board board, GameInfo game) {
		return goToMove(board, game, game.moves.size());
	}

	private static boolean play(Board board, GameNode node) {
		int move = MoveParser.parseMove(board, ((MoveNode) node).san, true);
		// parseMove returns 0 both for no match and for an ambiguous one.
		if (move != 0)
			board.playMove(move);
		return move != 0;
	}

	/** The text of game n (counted from 0) of a PGN stream; a game starts at a tag line after movetext. */
	public static String readGame(InputStream in, int n) throws IOException {
		StringBuilder game = new StringBuilder();
		int index = -1;
		// Starting true lets the first tag line open game 0; consecutive tag lines then stay in
		// one game.
		boolean afterMoves = true;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null; ) {
				if (line.startsWith("[")) {
					// Example: tags, movetext, tags gives index 0, then 1 at the second tag block,
					// which ends the read for n 0.
					if (afterMoves && ++index > n)
						break;
					afterMoves = false;
				} else if (!line.trim().isEmpty()) {
					afterMoves = true;
				}
				// Lines before the first tag line (index -1) are never kept.
				if (index == n)
					game.append(line).append('\n');
			}
		}
		// Fewer than n + 1 games in the stream.
		if (index < n)
			throw new EOFException("PGN has no game " + n);
		return game.toString();
	}
}

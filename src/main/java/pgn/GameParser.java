/*
 * Scans a PGN text one character at a time into a GameInfo. Bracketed tags go through tag until
 * the first comment or movetext token sets inMoves; after that, a bracket means the next game has
 * started and ends the scan. Comments become GameNodes. Each other token has any leading move
 * number stripped, then becomes a MoveNode, is skipped, or ends the game as a result. depth counts
 * open parentheses so that variation contents add nothing.
 */
package pgn;

/** Reads the first game of a PGN text. */
public class GameParser {

	/**
	 * Tags fill the GameInfo; movetext gives MoveNodes, with comments ({..} and ;) and the result
	 * as plain GameNodes. Move numbers, NAGs ($n) and variations are skipped. The game ends at its
	 * result or at the next game's tags.
	 */
	public static GameInfo parse(String pgn) {
		GameInfo game = new GameInfo();
		int i = 0, n = pgn.length(), depth = 0;
		boolean inMoves = false;
		while (i < n) {
			char c = pgn.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '[' && !inMoves) {
				// A tag with no closing bracket runs to the end of the text.
				int end = pgn.indexOf(']', i);
				if (end < 0)
					end = n;
				tag(game, pgn.substring(i + 1, end));
				i = end + 1;
			} else if (c == '[') {
				break;
			} else if (c == '{' || c == ';') {
				// A brace comment ends at the next '}' and a semicolon comment at the end of its
				// line; with neither found, the comment runs to the end of the text.
				int end = pgn.indexOf(c == '{' ? '}' : '\n', i);
				if (end < 0)
					end = n;
				if (depth == 0)
					game.moves.add(new GameNode(pgn.substring(i + 1, end).trim()));
				inMoves = true;
				i = end + 1;
			} else if (c == '(' || c == ')') {
				depth += c == '(' ? 1 : -1;
				i++;
			} else {
				int end = i;
				while (end < n && !Character.isWhitespace(pgn.charAt(end)) && "{};()[]".indexOf(pgn.charAt(end)) < 0)
					end++;
				// A leading move number is stripped, so "12.e4" gives "e4" and "12..." alone gives
				// "", which is skipped below.
				String token = pgn.substring(i, end).replaceFirst("^\\d+\\.+", "");
				inMoves = true;
				i = end;
				if (depth > 0 || token.isEmpty() || token.startsWith("$"))
					continue;
				if (token.equals("1-0") || token.equals("0-1") || token.equals("1/2-1/2") || token.equals("*")) {
					game.moves.add(new GameNode(token));
					// A Result tag read earlier wins over the movetext's result.
					if (game.result == null)
						game.result = token;
					break;
				}
				game.moves.add(new MoveNode(token));
			}
		}
		return game;
	}

	private static void tag(GameInfo game, String tag) {
		int quote = tag.indexOf('"');
		if (quote < 0)
			return;
		String name = tag.substring(0, quote).trim();
		// With only one quote, lastIndexOf returns that quote, so Math.max keeps the substring
		// valid and the value is empty.
		String value = tag.substring(quote + 1, Math.max(quote + 1, tag.lastIndexOf('"')));
		switch (name) {
			case "Event": game.event = value; break;
			case "Site": game.site = value; break;
			case "Date": game.date = value; break;
			case "Round": game.round = value; break;
			case "White": game.white = value; break;
			case "Black": game.black = value; break;
			case "Result": game.result = value; break;
			case "FEN": game.fen = value; break;
			case "WhiteElo": game.whiteRating = rating(value); break;
			case "BlackElo": game.blackRating = rating(value); break;
		}
	}

	private static Integer rating(String value) {
		try {
			// A value such as "?" gives null rather than an exception.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

package game;

import com.telbeza.chess.PgnGameListActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import pgn.GameInfo;
import pgn.GameParser;

/**
 * Reads every game of the list's PGN file or content URI off the UI thread. On the UI thread it
 * then replaces the list's games and sends the handler message 2 to sort and show them. A source
 * that cannot be read gives an empty list.
 */
public class GameListLoader implements Runnable {
	public final PgnGameListActivity activity;

	public GameListLoader(PgnGameListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ArrayList<GameInfo> games = new ArrayList<>();
		try {
			InputStream in = PgnLoader.open(activity, activity.pgnFile, activity.pgnContentUri);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder game = new StringBuilder();
				// The games are split as MoveNavigator.readGame counts them, so a game's number
				// here is the index that reads it: a tag line after movetext starts the next game.
				int index = -1;
				// true so the first tag line opens game 0; lines before it belong to no game.
				boolean afterMoves = true;
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("[")) {
						// Consecutive tag lines stay in one game, and blank lines never change
						// afterMoves.
						if (afterMoves) {
							if (index >= 0)
								add(games, game.toString());
							game.setLength(0);
							index++;
						}
						afterMoves = false;
					} else if (!line.trim().isEmpty()) {
						afterMoves = true;
					}
					if (index >= 0)
						game.append(line).append('\n');
				}
				if (index >= 0)
					add(games, game.toString());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Games added before a failure are still handed over, so a source that fails partway
			// shows the games read up to then.
			e.printStackTrace();
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Swapped on the UI thread so the list the UI reads never changes under it.
				activity.games = games;
				activity.handler.sendEmptyMessage(2);
			}
		});
	}

	/** Parses one game and numbers it by its zero-based position in the file. */
	public static void add(ArrayList<GameInfo> games, String pgn) {
		GameInfo game = GameParser.parse(pgn);
		// Games are added in file order, so the third game gets number 2 and is shown as "3.".
		game.number = games.size();
		games.add(game);
	}
}

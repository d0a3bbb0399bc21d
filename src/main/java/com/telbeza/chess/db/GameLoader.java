package com.telbeza.chess.db;

import pgn.GameInfo;
import pgn.GameParser;

/**
 * Turns a game downloaded from the position database (its PGN text) into a GameInfo and hands it
 * to the screen that asked for it.
 */
public class GameLoader {

	/** Receives the loaded game, on the main thread. */
	public interface GameListener {
		void onGameLoaded(GameInfo game);
	}

	/** Told when the game could not be fetched or read, on the main thread. */
	public interface LoadListener {
		void onLoadError();
	}

	/**
	 * Parses on the caller's thread and calls the listener before returning; a parse exception
	 * reaches the caller.
	 */
	public void load(String pgn, GameListener listener) {
		listener.onGameLoaded(GameParser.parse(pgn));
	}
}

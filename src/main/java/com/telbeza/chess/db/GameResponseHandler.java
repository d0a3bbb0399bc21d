package com.telbeza.chess.db;

/**
 * Handles the web API's answer to a game request: the body is the game's PGN text.
 */
public class GameResponseHandler {
	public final GameLoader loader;
	public final GameLoader.GameListener gameListener;
	public final GameLoader.LoadListener loadListener;

	public GameResponseHandler(GameLoader loader, GameLoader.GameListener gameListener,
			GameLoader.LoadListener loadListener) {
		this.loader = loader;
		this.gameListener = gameListener;
		this.loadListener = loadListener;
	}

	/**
	 * An exception thrown by gameListener.onGameLoaded is caught here too, so it is also reported
	 * as a load error.
	 */
	public void onSuccess(String body) {
		try {
			loader.load(body, gameListener);
		} catch (Exception e) {
			// A body that is not a readable game counts as a failed request.
			loadListener.onLoadError();
		}
	}

	public void onFailure() {
		loadListener.onLoadError();
	}
}

package ui;

/**
 * What the board and its controls ask of a game screen.
 */
public interface GameActionListener {
	/** The user played a move on the board (from-square bits 6..11, to-square bits 0..5). */
	void onUserMove(int move);

	void onGoBack();

	void onGoForward();

	void onGoToStart();

	void onGoToEnd();

	void onExit();

	/** A tap on the white player's name. */
	void fingerWhite();

	/** A tap on the black player's name. */
	void fingerBlack();
}

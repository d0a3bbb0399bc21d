package pgn;

/** An entry of a game's move list that is not a move: a comment or the result. */
public class GameNode {
	public String text;

	public GameNode(String text) {
		// A comment's text without its delimiters, or a result token such as "1-0".
		this.text = text;
	}
}

package pgn;

/** A move of a game, as written in the PGN. */
public class MoveNode extends GameNode {
	public String san;

	public MoveNode(String san) {
		super(san);
		// text and san hold the same token, e.g. "Nf3" or "e8=Q+".
		this.san = san;
	}
}

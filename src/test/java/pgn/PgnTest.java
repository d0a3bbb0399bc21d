/*
 * Reads games out of a two-game PGN text and replays them on a Board through MoveNavigator. It
 * checks the headers, the main line and a round trip through PgnConverter.
 */
package pgn;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import chess.Board;
import navigation.MoveNavigator;

public class PgnTest {
	/**
	 * Game one has a comment, a variation, a NAG and a ';' line comment, none of which may enter
	 * the main line; game two ends in mate.
	 */
	static final String FILE = "[Event \"One\"]\n[White \"Anna\"]\n[Black \"Ben\"]\n[WhiteElo \"2100\"]\n[Result \"1-0\"]\n\n"
			+ "1. e4 {best by test} e5 (1... c5 2. Nf3 {Sicilian}) 2. Nf3 $1 Nc6 ; a line comment\n3. Bb5 1-0\n\n"
			+ "[Event \"Two\"]\n[White \"Carl\"]\n[Black \"Dora\"]\n[Result \"0-1\"]\n\n1. f3 e5 2. g4 Qh4# 0-1\n";

	/**
	 * Parses game n of FILE, counting from 0.
	 */
	static GameInfo game(int n) throws Exception {
		return GameParser.parse(MoveNavigator.readGame(new ByteArrayInputStream(FILE.getBytes(StandardCharsets.UTF_8)), n));
	}

	@Test
	public void twoGamesWithCommentsAndVariationReadBackMoveByMove() throws Exception {
		GameInfo one = game(0);
		assertEquals("Anna", one.white);
		assertEquals(Integer.valueOf(2100), one.whiteRating);
		assertEquals("1-0", one.result);
		String[] sans = {"e4", "e5", "Nf3", "Nc6", "Bb5"};
		Board b = new Board();
		int index = MoveNavigator.goToStart(b, one);
		for (String san : sans) {
			index = MoveNavigator.goForward(b, one, index);
			assertEquals(san, b.getMoveNotation(b.moveCount - 1));
		}
		assertEquals("r1bqkbnr/pppp1ppp/2n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R b KQkq - 3 3", b.getFen());
		index = MoveNavigator.goBack(b, one, index);
		assertEquals(4, b.moveCount);
		MoveNavigator.goToEnd(b, one);
		assertEquals(5, b.moveCount);

		GameInfo two = game(1);
		assertEquals("Carl", two.white);
		MoveNavigator.goToEnd(b, two);
		// After 2... Qh4# white is mated, which getGameResult gives as -1.
		assertEquals(-1, b.getGameResult());
	}

	@Test
	public void exportedGameParsesBack() throws Exception {
		Board b = new Board();
		PgnParser.loadPgn(b, MoveNavigator.readGame(new ByteArrayInputStream(FILE.getBytes(StandardCharsets.UTF_8)), 1));
		assertEquals(4, b.moveCount);
		// Exports the loaded board and parses it again; replaying the result must end on the same
		// FEN.
		String pgn = new PgnConverter().toPgn(b, "Carl", "Dora", "Two", null, "0-1");
		GameInfo back = GameParser.parse(pgn);
		Board c = new Board();
		MoveNavigator.goToEnd(c, back);
		assertEquals(b.getFen(), c.getFen());
		assertEquals("Dora", back.black);
	}
}

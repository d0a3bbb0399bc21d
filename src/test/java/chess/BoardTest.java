/*
 * Unit tests of Board's rules and of MoveParser. Each test sets up a position from FEN, or the
 * start position. It plays moves through play, which fails as soon as the parser rejects a move.
 * It then checks pieces, notation, FEN or the game result. A parsed move of 0 means the parser
 * found no legal move for that text. Results are expected as 0 while play goes on, -1 after Black
 * mates, and 99 for stalemate and draws by rule.
 */
package chess;

import static org.junit.Assert.*;

import org.junit.Test;

import notation.MoveParser;

public class BoardTest {
	static int sq(String name) {
		// Index with a8 = 0 and h1 = 63, ranks counted down from 8: "c1" gives 8 * ('8' - '1') + 2
		// = 58.
		return 8 * ('8' - name.charAt(1)) + name.charAt(0) - 'a';
	}

	static Board board(String fen) {
		Board b = new Board();
		b.setFen(fen, null);
		return b;
	}

	static void play(Board b, String... moves) {
		for (String m : moves) {
			int move = MoveParser.parseMove(b, m, true);
			assertNotEquals(m, 0, move);
			b.playMove(move);
		}
	}

	@Test
	public void castlingNeedsFreeUnattackedSquares() {
		Board b = board("5r1k/8/8/8/8/8/8/R3K2R w KQ - 0 1");
		// The black rook on f8 attacks f1, which the king crosses on the kingside, so O-O is
		// refused; the queenside path is free.
		assertEquals(0, MoveParser.parseMove(b, "O-O", true));
		play(b, "O-O-O");
		assertEquals('K', b.pieceAt(sq("c1")));
		assertEquals('R', b.pieceAt(sq("d1")));
		assertEquals(' ', b.pieceAt(sq("a1")));
		// Castling enters the history as the king's own two-square move in coordinate form.
		assertEquals("e1c1", b.getMoveHistory());
	}

	@Test
	public void chess960CastlingPutsKingAndRookOnTheirFiles() {
		Board b = new Board();
		// The king is on e1 and the rooks are on b1 and g1, yet castling must still land the king
		// on g1 or c1 and the rook beside it on f1 or d1; undoMove has to restore the rooks
		// between the two castlings.
		b.setFen("4k3/8/8/8/8/8/8/1R2K1R1 w KQ - 0 1", "chess960");
		play(b, "O-O");
		assertEquals('K', b.pieceAt(sq("g1")));
		assertEquals('R', b.pieceAt(sq("f1")));
		b.undoMove();
		play(b, "O-O-O");
		assertEquals('K', b.pieceAt(sq("c1")));
		assertEquals('R', b.pieceAt(sq("d1")));
		assertEquals(' ', b.pieceAt(sq("b1")));
	}

	@Test
	public void everyChess960NumberGivesALegalStart() {
		for (int position = 0; position < 960; position++) {
			// The low 4 bits pick one of 16 bishop patterns and the rest, 0..59, one of 60
			// arrangements of the other six pieces; these fill the '-' files in order, so 16 * 60
			// = 960.
			String bishops = Board.CHESS960_BISHOPS[position & 0xf], pieces = Board.CHESS960_PIECES[position >>> 4];
			StringBuilder row = new StringBuilder();
			for (int i = 0, p = 0; i < 8; i++)
				row.append(bishops.charAt(i) == '-' ? pieces.charAt(p++) : 'B');
			String r = row.toString();
			assertTrue(r, r.indexOf('R') < r.indexOf('K') && r.indexOf('K') < r.lastIndexOf('R'));
			// Bishop files of opposite parity put the bishops on squares of opposite colour.
			assertTrue(r, (r.indexOf('B') + r.lastIndexOf('B')) % 2 == 1);
			Board b = new Board();
			b.setFen(r.toLowerCase() + "/pppppppp/8/8/8/8/PPPPPPPP/" + r + " w KQkq - 0 1", "chess960");
			// The 8 pawns have two pushes each, 16 moves, and each knight can reach the third
			// rank, which makes at least 18.
			assertTrue(r, b.getLegalMoves().size() >= 18);
		}
	}

	@Test
	public void enPassantRemovesThePassedPawn() {
		Board b = board("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
		// d7-d5 passes the e5 pawn, so exd6 is en passant, and the captured pawn vanishes from d5,
		// not d6.
		play(b, "d5", "exd6");
		assertEquals(' ', b.pieceAt(sq("d5")));
		assertEquals('P', b.pieceAt(sq("d6")));
		assertEquals("exd6", b.getMoveNotation(2));
		b.undoMove();
		assertEquals('p', b.pieceAt(sq("d5")));
		// With "-" as the FEN's en passant field, the same capture is not legal.
		assertEquals(0, MoveParser.parseMove(board("4k3/8/8/3pP3/8/8/8/4K3 w - - 0 1"), "exd6", true));
	}

	@Test
	public void promotionToTheChosenPiece() {
		Board b = board("8/P6k/8/8/8/8/8/K7 w - - 0 1");
		// SAN with =N and coordinate form with a piece letter both choose the promotion piece; the
		// notation always comes back as SAN.
		play(b, "a8=N");
		assertEquals('N', b.pieceAt(sq("a8")));
		b.undoMove();
		play(b, "a7a8q");
		assertEquals('Q', b.pieceAt(sq("a8")));
		assertEquals("a8=Q", b.getMoveNotation(0));
	}

	@Test
	public void checkMateAndStalemateEndTheGame() {
		Board b = new Board();
		// Fool's mate: Qh4 is noted with # and gives -1, and Kf2 then fails because no legal move
		// is left.
		play(b, "f3", "e5", "g4");
		assertEquals(0, b.getGameResult());
		play(b, "Qh4");
		assertEquals("Qh4#", b.getMoveNotation(3));
		assertEquals(-1, b.getGameResult());
		assertEquals(0, MoveParser.parseMove(b, "Kf2", true));

		Board c = board("4k3/8/8/8/8/8/8/4K2R w K - 0 1");
		play(c, "Rh8");
		assertEquals("Rh8+", c.getMoveNotation(0));
		// f8 is on the checking rook's rank, so the king cannot go there.
		assertEquals(0, MoveParser.parseMove(c, "Kf8", true));

		// The black king on h8 is not in check, but every square around it is covered by the queen
		// or the white king: stalemate.
		assertEquals(99, board("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1").getGameResult());
	}

	@Test
	public void drawsByRule() {
		// The halfmove clock is 99, so one quiet rook move reaches 100 and the fifty-move draw.
		Board fifty = board("4k3/8/8/8/8/8/8/R3K3 w - - 99 60");
		assertEquals(0, fifty.getGameResult());
		play(fifty, "Ra2");
		assertEquals(99, fifty.getGameResult());

		Board repetition = new Board();
		// The knights go out and back twice, so the start position occurs a third time only after
		// the eighth move, Ng8.
		play(repetition, "Nf3", "Nf6", "Ng1", "Ng8", "Nf3", "Nf6", "Ng1");
		assertEquals(0, repetition.getGameResult());
		play(repetition, "Ng8");
		assertEquals(99, repetition.getGameResult());

		// King and bishop against king is a draw, and so are bishops on c8 and f1, both light
		// squares; a dark b8 bishop or a rook keeps the game on.
		assertEquals(99, board("4k3/8/8/8/8/8/8/4KB2 b - - 0 1").getGameResult());
		assertEquals(99, board("2b1k3/8/8/8/8/8/8/4KB2 b - - 0 1").getGameResult());
		assertEquals(0, board("1b2k3/8/8/8/8/8/8/4KB2 b - - 0 1").getGameResult());
		assertEquals(0, board("4k3/8/8/8/8/8/8/4KR2 b - - 0 1").getGameResult());
	}

	@Test
	public void fenRoundTrip() {
		String fen = "r3k2r/pp1n1ppp/2p5/3pP3/8/8/PPP2PPP/R3K2R w Kq d6 0 12";
		Board b = board(fen);
		assertEquals(fen, b.getFen());
		// Move number 12 with White to move means 2 * (12 - 1) = 22 half-moves came before this
		// position.
		assertEquals(22, b.initialMoveCount);
		play(b, "exd6");
		// The capture removes d5 and clears the d6 target; undoMove must restore the target too,
		// as the next FEN check shows.
		assertEquals("r3k2r/pp1n1ppp/2pP4/8/8/8/PPP2PPP/R3K2R b Kq - 0 12", b.getFen());
		b.undoMove();
		assertEquals(fen, b.getFen());
	}

	@Test
	public void ambiguousMoveIsDisambiguatedBothWays() {
		Board b = board("k7/8/8/8/8/8/K7/R6R w - - 0 1");
		// Both rooks reach d1, so the bare Rd1 is ambiguous and gives 0; a file letter picks the
		// rook, whose square is in bits 6..11.
		assertEquals(0, MoveParser.parseMove(b, "Rd1", true));
		int move = MoveParser.parseMove(b, "Rad1", true);
		assertEquals(sq("a1"), (move >>> 6) & 63);
		// Rhd1+ parses although the move gives no check, so the + suffix is not matched against
		// the move.
		assertEquals(sq("h1"), (MoveParser.parseMove(b, "Rhd1+", true) >>> 6) & 63);
		b.playMove(move);
		assertEquals("Rad1", b.getMoveNotation(0));
		assertEquals(0, MoveParser.parseMove(b, "Zz9", true));
	}
}

// A plain stand-in for the club's position-database web API, not the real service. It reads a small
// PGN file and answers, under any path prefix:
//   GET .../game/ID      the PGN text of game ID (1 is the file's first game); 404 when there is none
//   GET .../stats?fen=F  for the position F (matched on the FEN's first four fields), one line per
//                        move played from it: move TAB san TAB games TAB white wins TAB draws TAB black wins,
//                        then one per game that reaches it: game TAB id TAB white TAB black TAB result TAB date
// It replays the games with the app's own classes, so it runs with them on the class path:
//   mvn compile && java -cp target/classes stubs/PositionDbServer.java PORT [file.pgn]
// (the file defaults to stubs/games.pgn). It listens on the loopback address only.
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import chess.Board;
import navigation.MoveNavigator;
import notation.MoveParser;
import pgn.GameInfo;
import pgn.GameNode;
import pgn.GameParser;
import pgn.MoveNode;

public class PositionDbServer {
	static final List<String> games = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		byte[] pgn = Files.readAllBytes(Path.of(args.length > 1 ? args[1] : "stubs/games.pgn"));
		try {
			for (int n = 0; ; n++)
				games.add(MoveNavigator.readGame(new ByteArrayInputStream(pgn), n));
		} catch (EOFException end) {
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery(), body = null;
			int i = path.lastIndexOf("/game/");
			try {
				if (i >= 0)
					body = games.get(Integer.parseInt(path.substring(i + 6)) - 1);
				else if (path.endsWith("/stats") && query != null && query.startsWith("fen="))
					body = stats(URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8));
			} catch (RuntimeException unknown) {
			}
			byte[] out = (body == null ? "not found\n" : body).getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(body == null ? 404 : 200, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		server.start();
		System.out.println("PositionDbServer: " + games.size() + " games, port " + server.getAddress().getPort());
	}

	static String key(String fen) {
		return String.join(" ", Arrays.copyOf(fen.split(" "), 4));
	}

	static String stats(String fen) {
		String key = key(fen);
		Map<String, int[]> moves = new LinkedHashMap<>();
		StringBuilder found = new StringBuilder();
		for (int id = 1; id <= games.size(); id++) {
			GameInfo game = GameParser.parse(games.get(id - 1));
			int result = "1-0".equals(game.result) ? 1 : "0-1".equals(game.result) ? 3 : "1/2-1/2".equals(game.result) ? 2 : 0;
			Board board = new Board();
			board.setFen(game.fen, null);
			boolean reached = false;
			for (GameNode node : game.moves) {
				if (!(node instanceof MoveNode))
					continue;
				String san = ((MoveNode) node).san;
				if (key(board.getFen()).equals(key)) {
					reached = true;
					int[] count = moves.computeIfAbsent(san, s -> new int[4]);
					count[0]++;
					if (result > 0)
						count[result]++;
				}
				int move = MoveParser.parseMove(board, san, false);
				if (move == 0)
					break;
				board.playMove(move);
			}
			if (reached || key(board.getFen()).equals(key))
				found.append("game\t" + id + "\t" + game.white + "\t" + game.black + "\t" + game.result + "\t" + game.date + "\n");
		}
		StringBuilder out = new StringBuilder();
		moves.entrySet().stream().sorted((a, b) -> b.getValue()[0] - a.getValue()[0]).forEach(e -> out.append("move\t" + e.getKey()
				+ "\t" + e.getValue()[0] + "\t" + e.getValue()[1] + "\t" + e.getValue()[2] + "\t" + e.getValue()[3] + "\n"));
		return out.append(found).toString();
	}
}

// A plain stand-in for the chess club's server, which is not rebuilt here. It speaks the
// FICS-style text lines that online.GameState and online.ExaminedGameState parse, keeps its state
// in memory and answers every account "unpaid": no name, setting or date gives a trial or a
// membership. It reuses the app's chess rules:
// mvn compile && java -cp target/classes stubs/ChessServer.java PORT
//
// A client sends its login name, then its password, one line each ("guest" and an empty line for
// a guest); an account is made at its first login. Commands are one line each; add one as a case
// of command().
// The commands in MEMBERS_ONLY answer "Limited: ...", as the club refuses them to non-members.
// Games: "seek MIN INC" (others see it; the seeker plays white), "play NAME", moves in coordinates
// ("e2e4"), "draw", "abort", "takeback [N]" (offers), "accept", "decline", "resign", "rematch"
// (a challenge), "games", "observe N", "unobserve", "follow NAME", "unfollow", "moves",
// "history [NAME]", "examine NAME N", "exl" (the last game), "forward [N]", "backward [N]", "unexamine",
// "+notify NAME" (the friend is told; the answer lists the friends as =notify does).
// Also: say TEXT (to the opponent), tell NAME TEXT, =notify ("Friends: a (online) b"), message
// NAME TEXT and messages, events, videos, and correspondence games: cc-new BLACK [MOVES] (the user
// white), cc-list ("CC: #ID STATUS W vs B", status 4 running, 6 over), and on a game "#ID": logpgn,
// cc-move MOVE, resign, abort, draw (offers only relayed), each telling the opponent
// "Correspondence: #ID NAME ..." (a move is told to both players).

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import chess.Board;
import notation.MoveParser;

public class ChessServer {
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, Client> online = new LinkedHashMap<>();
    static final Set<String> MEMBERS_ONLY = Set.of("simul", "lecture");
    static int guests;

    // Live games by number, finished games by player, seeks ("MIN INC" by name), challenges (by the
    // challenged name) and follows (the followed name by follower).
    static final Map<Integer, Game> games = new LinkedHashMap<>();
    static final Map<String, List<Game>> histories = new HashMap<>();
    static final Map<String, String> seeks = new HashMap<>(), follows = new HashMap<>();
    static final Map<String, Game> challenges = new HashMap<>();
    static int gameCount;

    /** A game from the start position: live, or examined (at ply shown) when examiner is set. */
    static class Game {
        final int number = ++gameCount, minutes, inc;
        final String white, black;
        int shown;
        String result, text;
        Client examiner;
        long last = System.currentTimeMillis();
        final List<String> sans = new ArrayList<>();
        /** The mover's clock in ms after each ply. */
        final List<Long> left = new ArrayList<>();
        final Set<Client> observers = new HashSet<>();
        /** The offer ("draw", "abort", "takeback N") by its sender's name. */
        final Map<String, String> offers = new HashMap<>();

        Game(String w, String b, int m, int i) {
            white = w;
            black = b;
            minutes = m;
            inc = i;
        }

        Board at(int ply) {
            Board b = new Board();
            for (String san : sans.subList(0, ply))
                b.playMove(MoveParser.parseMove(b, san, false));
            return b;
        }

        /** The clock of a side (0 white, 1 black) after ply plies. */
        long clock(int ply, int side) {
            int i = ply - 1 - ((ply - 1 - side) & 1);
            return i < 0 ? minutes * 60000L : left.get(i);
        }

        String other(String name) {
            return name.equals(white) ? black : white;
        }

        String style12(int relation) {
            Board b = at(shown);
            String[] f = b.getFen().split(" ");
            StringBuilder s = new StringBuilder("<12>");
            for (String rank : f[0].split("/"))
                s.append(' ').append(Pattern.compile("\\d").matcher(rank).replaceAll(d -> "-".repeat(Integer.parseInt(d.group()))));
            s.append(' ').append(f[1].toUpperCase()).append(' ').append(f[3].equals("-") ? -1 : f[3].charAt(0) - 'a');
            for (char c : "KQkq".toCharArray())
                s.append(f[2].indexOf(c) < 0 ? " 0" : " 1");
            int m = b.getLastMove();
            String san = m == 0 ? "none" : b.getMoveNotation(b.moveCount - 1);
            String verbose = m == 0 ? "none" : san.startsWith("O-O") ? san.replaceAll("[+#]", "").toLowerCase()
                    : Character.toUpperCase(b.pieceAt(m & 63)) + "/" + square(m >> 6 & 63) + "-" + square(m & 63)
                    + ((m >> 12 & 7) == 0 ? "" : "=" + "NBRQ".charAt((m >> 12 & 7) - 1));
            // The two material strengths are fixed at 39, the start-position total, and the last
            // move's time is always (0:00); FICS computes both from the game.
            return s + " " + f[4] + " " + number + " " + white + " " + black + " " + relation + " " + minutes + " " + inc
                    + " 39 39 " + clock(shown, 0) / 1000 + " " + clock(shown, 1) / 1000 + " " + f[5] + " " + verbose
                    + " (0:00) " + san + " 0 1 0";
        }
    }

    static String square(int s) {
        return "" + (char) ('a' + s % 8) + (8 - s / 8);
    }

    static int number(String s) {
        return s.matches("-?\\d+") ? Integer.parseInt(s) : 0;
    }

    static void tell(String name, String line) {
        Client c = online.get(name);
        if (c != null)
            c.send(line);
    }

    /** Sends the board to the players (or the examiner) and the observers. */
    static void update(Game g) {
        if (g.examiner != null)
            g.examiner.send(g.style12(2));
        for (String p : new String[] {g.white, g.black}) {
            Client c = online.get(p);
            if (g.examiner == null && c != null && c.game == g)
                c.send(g.style12(p.equals(g.shown % 2 == 0 ? g.white : g.black) ? 1 : -1));
        }
        for (Client o : g.observers)
            o.send(g.style12(g.examiner != null ? -2 : 0));
    }

    static void start(Game g) {
        games.put(g.number, g);
        for (String p : new String[] {g.white, g.black}) {
            seeks.remove(p);
            Client c = online.get(p);
            if (c != null) {
                c.game = c.last = g;
                c.send("Creating: " + g.white + " (++++) " + g.black + " (++++) unrated blitz " + g.minutes + " " + g.inc);
            }
        }
        follows.forEach((f, p) -> {
            if ((p.equals(g.white) || p.equals(g.black)) && online.containsKey(f))
                g.observers.add(online.get(f));
        });
        update(g);
    }

    static void end(Game g, String text, String result) {
        games.remove(g.number);
        g.result = result;
        g.text = text;
        String line = "{Game " + g.number + " (" + g.white + " vs. " + g.black + ") " + text + "} " + result;
        for (String p : new String[] {g.white, g.black}) {
            Client c = online.get(p);
            if (c != null && c.game == g) {
                c.game = null;
                c.send(line);
            }
            if (!result.equals("*"))
                histories.computeIfAbsent(p, k -> new ArrayList<>()).add(g);
        }
        for (Client o : g.observers)
            o.send(line);
    }

    /** Plays a legal move; the first move of each side takes no time. An examined game drops the moves after it. */
    static void move(Game g, Board b, int m) {
        long now = System.currentTimeMillis();
        int ply = g.shown;
        g.sans.subList(ply, g.sans.size()).clear();
        g.left.subList(ply, g.left.size()).clear();
        b.playMove(m);
        g.sans.add(b.getMoveNotation(ply));
        g.left.add(g.clock(ply, ply % 2) - (ply < 2 ? 0 : now - g.last) + g.inc * 1000L);
        g.last = now;
        g.shown = ply + 1;
        update(g);
        int r = b.getGameResult();
        if (g.examiner == null && r != 0)
            end(g, r == 99 ? "Game drawn" : (r > 0 ? "Black" : "White") + " checkmated", r == 99 ? "1/2-1/2" : r > 0 ? "1-0" : "0-1");
    }

    static final Map<String, Set<String>> friends = new HashMap<>();
    static final Map<String, List<String>> messages = new HashMap<>();
    static final List<Cc> ccGames = new ArrayList<>();

    /** A correspondence game; its id is its place in ccGames plus one. */
    static class Cc {
        String white, black, result = "*";
        final List<String> moves = new ArrayList<>();
    }

    /** A made-up rating. */
    static int rating(String name) {
        return 1000 + 100 * name.length();
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("ChessServer listening on port " + args[0]);
        while (true) {
            Client client = new Client(server.accept());
            new Thread(client::run).start();
        }
    }

    static class Client {
        final Socket socket;
        PrintWriter out;
        String name;
        boolean guest;
        final Map<String, String> vars = new HashMap<>();

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String line) {
            out.print(line + "\n");
            out.flush();
        }

        void run() {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                out = new PrintWriter(s.getOutputStream(), false, StandardCharsets.UTF_8);
                String login = in.readLine(), password = in.readLine();
                if (login == null || password == null || !login(login.trim(), password.trim()))
                    return;
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    int space = line.indexOf(' ');
                    synchronized (ChessServer.class) {
                        if (!command(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1).trim()))
                            return;
                    }
                }
            } catch (IOException e) {
                System.out.println(e);
            } finally {
                synchronized (ChessServer.class) {
                    if (name != null && online.get(name) == this)
                        online.remove(name);
                }
            }
        }

        boolean login(String login, String password) {
            synchronized (ChessServer.class) {
                if (login.equalsIgnoreCase("guest")) {
                    guest = true;
                    name = "Guest" + (++guests);
                } else if (!login.matches("[A-Za-z]{3,17}")) {
                    send("\"" + login + "\" is not a registered name.");
                    return false;
                } else if (passwords.containsKey(login) && !passwords.get(login).equals(password)) {
                    send("**** Invalid password! ****");
                    return false;
                } else {
                    passwords.putIfAbsent(login, password);
                    name = login;
                }
                online.put(name, this);
            }
            send("**** Starting FICS session as " + name + (guest ? "(U)" : "") + " ****");
            send("Account: unpaid");
            return true;
        }

        /** The game played or examined, and the last game played. */
        Game game, last;

        /** The commands of games; false when word is none of them. */
        boolean play(String word, String args) {
            Game g = game;
            switch (word) {
                case "seek":
                    if (!args.matches("\\d+ \\d+")) {
                        send("Usage: seek MIN INC");
                        return true;
                    }
                    seeks.put(name, args);
                    for (Client c : online.values())
                        if (c != this)
                            c.send(name + " (++++) seeking " + args + " unrated blitz (\"play " + name + "\" to respond)");
                    send("Your seek has been posted.");
                    return true;
                case "play":
                    if (seeks.containsKey(args) && !args.equals(name)) {
                        String[] t = seeks.get(args).split(" ");
                        start(new Game(args, name, Integer.parseInt(t[0]), Integer.parseInt(t[1])));
                    } else {
                        send(args + " is not seeking.");
                    }
                    return true;
                case "rematch":
                    if (last != null) {
                        String o = last.other(name);
                        challenges.put(o, new Game(last.black, last.white, last.minutes, last.inc));
                        tell(o, "Challenge: " + name + " (++++) " + o + " (++++) unrated blitz " + last.minutes + " " + last.inc + ".");
                    }
                    return true;
                case "draw":
                case "abort":
                case "takeback": {
                    if (g == null || g.examiner != null) {
                        send("You are not playing a game.");
                        return true;
                    }
                    String o = g.other(name), offer = word.equals("takeback") ? "takeback " + Math.max(1, number(args)) : word;
                    if (offer.equals(g.offers.get(o)))
                        return play("accept", "");
                    g.offers.put(name, offer);
                    tell(o, word.equals("draw") ? name + " offers you a draw." : word.equals("abort")
                            ? name + " would like to abort the game; type \"abort\" to accept."
                            : name + " would like to take back " + offer.substring(9) + " half move(s).");
                    return true;
                }
                case "accept": {
                    String o = g != null ? g.offers.remove(g.other(name)) : null;
                    if (o == null && challenges.containsKey(name))
                        start(challenges.remove(name));
                    else if ("draw".equals(o))
                        end(g, "Game drawn by mutual agreement", "1/2-1/2");
                    else if ("abort".equals(o))
                        end(g, "Game aborted by mutual agreement", "*");
                    else if (o != null) {
                        for (int n = number(o.substring(9)); n > 0 && g.shown > 0; n--, g.shown--) {
                            g.sans.remove(g.shown - 1);
                            g.left.remove(g.shown - 1);
                        }
                        g.last = System.currentTimeMillis();
                        update(g);
                    }
                    return true;
                }
                case "decline": {
                    Game c = g != null && g.offers.remove(g.other(name)) != null ? g : challenges.remove(name);
                    if (c != null)
                        tell(c.other(name), name + " declines the offer.");
                    return true;
                }
                case "+notify":
                    send(args + " added to your notify list.");
                    tell(args, name + " added you to the notify list.");
                    return true;
                case "resign":
                    if (g != null && g.examiner == null)
                        end(g, name + " resigns", name.equals(g.white) ? "0-1" : "1-0");
                    return true;
                case "games":
                    for (Game x : games.values())
                        send(String.format("%3d ++++ %-10s ++++ %-10s [ bu %2d %3d]", x.number, x.white, x.black, x.minutes, x.inc));
                    send("  " + games.size() + " games displayed.");
                    return true;
                case "follow":
                    follows.put(name, args);
                    for (Game x : games.values())
                        if (x.white.equals(args) || x.black.equals(args))
                            play("observe", "" + x.number);
                    return true;
                case "unfollow":
                    follows.remove(name);
                    return true;
                case "observe": {
                    Game x = games.get(number(args));
                    if (x == null) {
                        send("There is no such game.");
                    } else {
                        x.observers.add(this);
                        send(x.style12(0));
                    }
                    return true;
                }
                case "unobserve":
                    for (Game x : games.values())
                        if (x.observers.remove(this))
                            send("Removing game " + x.number + " from observation list.");
                    return true;
                case "moves": {
                    for (Game x : games.values())
                        if (x.observers.contains(this))
                            g = x;
                    if (g == null)
                        return true;
                    StringBuilder s = new StringBuilder("Movelist for game " + g.number + ":");
                    for (int i = 0; i < g.sans.size(); i++) {
                        long t = (g.clock(i, i % 2) + g.inc * 1000L - g.left.get(i)) / 1000;
                        if (i % 2 == 0)
                            s.append(String.format("\n%3d.", i / 2 + 1));
                        s.append(String.format("  %-7s (%d:%02d)", g.sans.get(i), t / 60, t % 60));
                    }
                    send(s.toString());
                    return true;
                }
                case "history": {
                    String who = args.isEmpty() ? name : args;
                    List<Game> h = histories.getOrDefault(who, List.of());
                    send("History for " + who + ":");
                    for (int i = 0; i < h.size(); i++) {
                        Game x = h.get(i);
                        send(String.format("%2d: %-7s %s vs. %s [ bu %2d %3d] %s", i, x.result, x.white, x.black, x.minutes, x.inc, x.text));
                    }
                    return true;
                }
                case "exl":
                    args = name + " -1";
                case "examine": {
                    String[] t = args.split(" ");
                    List<Game> h = histories.getOrDefault(t[0], List.of());
                    int i = t.length > 1 ? number(t[1]) : -1;
                    i += i < 0 ? h.size() : 0;
                    if (i < 0 || i >= h.size()) {
                        send("There is no such game.");
                        return true;
                    }
                    Game x = h.get(i);
                    game = new Game(x.white, x.black, x.minutes, x.inc);
                    game.sans.addAll(x.sans);
                    game.left.addAll(x.left);
                    game.examiner = this;
                    update(game);
                    return true;
                }
                case "forward":
                case "backward":
                    if (g == null || g.examiner != this)
                        return false;
                    g.shown += (word.equals("forward") ? 1 : -1) * (args.isEmpty() ? 1 : number(args));
                    g.shown = Math.max(0, Math.min(g.sans.size(), g.shown));
                    update(g);
                    return true;
                case "unexamine":
                    if (g != null && g.examiner == this) {
                        game = null;
                        send("You are no longer examining game " + g.number + ".");
                    }
                    return true;
                default: {
                    if (g == null || !word.matches("[a-h][1-8][a-h][1-8][qrbn]?"))
                        return false;
                    Board b = g.at(g.shown);
                    int m = MoveParser.parseMove(b, word, true);
                    if (g.examiner == null && !name.equals(g.shown % 2 == 0 ? g.white : g.black))
                        send("It is not your move.");
                    else if (m == 0)
                        send("Illegal move (" + word + ").");
                    else
                        move(g, b, m);
                    return true;
                }
            }
        }

        /** One command: its first word and the rest. False ends the connection. */
        boolean command(String word, String args) {
            if (MEMBERS_ONLY.contains(word)) {
                send("Limited: Only members may use " + word + ".");
                return true;
            }
            if (args.startsWith("#")) {
                correspondence(word, args.substring(1).split(" ", 2));
                return true;
            }
            switch (word) {
                case "":
                case "yes":
                    return true;
                case "quit":
                    send("Logging you out.");
                    return false;
                case "set":
                case "set-quietly": {
                    String[] kv = args.split(" ", 2);
                    vars.put(kv[0], kv.length > 1 ? kv[1] : "");
                    return true;
                }
                case "say":
                    if (game != null && game.examiner == null)
                        tell(game.other(name), name + " says: " + args);
                    return true;
                case "tell": {
                    String[] a = args.split(" ", 2);
                    Client to = online.get(a[0]);
                    if (to == null || a.length < 2) {
                        send(a[0] + " is not logged in.");
                    } else {
                        to.send(name + " tells you: " + a[1]);
                        send("(told " + a[0] + ")");
                    }
                    return true;
                }
                case "+notify":
                    friends.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(args);
                    play(word, args);
                case "=notify": {
                    StringBuilder s = new StringBuilder("Friends:");
                    for (String f : friends.getOrDefault(name, Set.of()))
                        s.append(' ').append(f).append(online.containsKey(f) ? " (online)" : "");
                    send(s.toString());
                    return true;
                }
                case "message": {
                    String[] a = args.split(" ", 2);
                    if (a.length < 2 || !passwords.containsKey(a[0])) {
                        send("Message not sent: no player " + a[0] + ".");
                    } else {
                        messages.computeIfAbsent(a[0], k -> new ArrayList<>()).add("Message from " + name + ": " + a[1]);
                        send("Message sent to " + a[0] + ".");
                    }
                    return true;
                }
                case "messages":
                    for (String m : messages.getOrDefault(name, List.of("Messages: none")))
                        send(m);
                    return true;
                case "events":
                    send("Event: Friday blitz arena, 3 0, every Friday 20:00");
                    send("Event: Monthly rapid swiss, 15 10, first Sunday 15:00");
                    return true;
                case "videos":
                    send("Video: http://localhost/videos/opening-traps.mp4 Opening traps");
                    send("Video: http://localhost/videos/rook-endings.mp4 Rook endings");
                    return true;
                case "cc-new": {
                    Cc g = new Cc();
                    String[] a = args.split(" ");
                    g.white = name;
                    g.black = a[0];
                    g.moves.addAll(List.of(a).subList(1, a.length));
                    ccGames.add(g);
                    send("Correspondence game #" + ccGames.size() + " created.");
                    return true;
                }
                case "cc-list":
                    for (int i = 0; i < ccGames.size(); i++) {
                        Cc g = ccGames.get(i);
                        if (name.equals(g.white) || name.equals(g.black))
                            send("CC: #" + (i + 1) + " " + (g.result.equals("*") ? 4 : 6) + " " + g.white + " vs " + g.black);
                    }
                    return true;
                default:
                    if (!play(word, args))
                        send(word + ": Command not found.");
                    return true;
            }
        }

        /** A command on correspondence game a[0]: logpgn, cc-move MOVE, resign, abort, draw. */
        void correspondence(String word, String[] a) {
            int id = a[0].matches("\\d+") ? Integer.parseInt(a[0]) : 0;
            Cc g = id > 0 && id <= ccGames.size() ? ccGames.get(id - 1) : null;
            if (g == null || !name.equals(g.white) && !name.equals(g.black)) {
                send("No correspondence game #" + a[0] + " of yours.");
                return;
            }
            String done;
            boolean running = g.result.equals("*");
            if (word.equals("logpgn")) {
                StringBuilder moves = new StringBuilder();
                for (int i = 0; i < g.moves.size(); i++)
                    moves.append(i % 2 == 0 ? (i / 2 + 1) + ". " : "").append(g.moves.get(i)).append(' ');
                for (String line : new String[] {"[Event \"Correspondence game " + id + "\"]", "[White \"" + g.white + "\"]",
                        "[Black \"" + g.black + "\"]", "[WhiteElo \"" + rating(g.white) + "\"]", "[BlackElo \"" + rating(g.black) + "\"]",
                        "[Result \"" + g.result + "\"]", "", moves + g.result})
                    send(line);
                return;
            } else if (word.equals("cc-move") && running && a.length > 1 && name.equals(g.moves.size() % 2 == 0 ? g.white : g.black)) {
                g.moves.add(a[1]);
                done = "played " + a[1];
            } else if (word.equals("resign") && running) {
                g.result = name.equals(g.white) ? "0-1" : "1-0";
                done = "resigns";
            } else if ((word.equals("abort") || word.equals("draw")) && running) {
                done = "offers to " + word;
            } else {
                send(word + " #" + id + ": not possible now.");
                return;
            }
            for (String player : new String[] {g.white, g.black})
                if (online.containsKey(player) && (word.equals("cc-move") || !player.equals(name)))
                    online.get(player).send("Correspondence: #" + id + " " + name + " " + done);
        }
    }
}

package online;

import com.telbeza.chess.GameService;

import chess.Board;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's state as parsed from its text lines (FICS style), one line at a time from the
 * service's reader thread. Lines understood here:
 * <pre>
 * **** Starting FICS session as NAME ****        logged in; a guest's NAME ends in "(U)"
 * **** Invalid password! ****, ... is not a registered name ...   login refused
 * &lt;12&gt; ...                                      a style 12 board of the game followed
 * Creating: W (RATING) B (RATING) rated blitz 5 0 a game is made; ratings and the event
 * {Game N (W vs. B) TEXT} RESULT                 game over ("*" when aborted)
 * Removing game N from observation list.        the game was left; also "You are no longer
 *                                                examining game N."
 * NAME offers you a draw. / NAME would like to abort the game ... / NAME would like to take back ...
 * Challenge: ...                                 a challenge to the user
 * Limited: TEXT                                  a command refused to a non-member
 *   1.  e4      (0:02)     e5      (0:01)       the answer to "moves"
 * Illegal move (e2e5). / It is not your move.   the user's move was refused
 *  3 ... [ bu  5   0] ... / 3: ... [ bu  5   0] ...   a game of "games" or "history" (listed)
 * </pre>
 * Every event goes to the service's onGameEvent: 1000 state change (the new state, or the
 * disconnect code 0 by the user, -1 no connection, -2 login refused, -3 connection lost), 1001 the
 * board changed, 1002 a challenge, 1003 an offer, 1010 logged in, 1011 access limited, 1020 a game listed;
 * the service adds 1021 with each line (after it is parsed), which the text screens show.
 * States: 1 connecting, 4 logged in without a game, 5 a game is followed, 6 it is over, 0
 * disconnected.
 */
public class GameState {
    public static final Pattern LOGIN = Pattern.compile("^\\*\\*\\*\\* Starting FICS session as (\\S+) \\*\\*\\*\\*");
    public static final Pattern CREATING = Pattern.compile("^Creating: (\\w+)(?:\\((\\w+)\\))? \\((\\S+)\\) (\\w+)(?:\\((\\w+)\\))? \\((\\S+)\\) (.*)$");
    public static final Pattern GAME_END = Pattern.compile("^\\{Game (\\d+) \\((\\S+) vs\\. (\\S+)\\) ([^}]*)\\} (\\S+)");
    public static final Pattern LIST = Pattern.compile("^\\s*\\d+:? .*\\[.*\\]");
    public static final Pattern MOVE_LIST = Pattern.compile("^\\s*(\\d+)\\.\\s+(\\S+)\\s+\\((\\d+):(\\d+)(?:\\.\\d+)?\\)(?:\\s+(\\S+)\\s+\\((\\d+):(\\d+)(?:\\.\\d+)?\\))?\\s*$");

    public GameService service;
    /** The commands to the server, in order, on one thread that ends when idle; the service's connecting runs first. */
    public final ExecutorService sender = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    public PrintWriter out;

    /**
     * Starts as 1, connecting, before any line is read.
     */
    public int state = 1;
    public String userName;
    public boolean guest;
    public String accountInfo;
    public String limitMessage;
    public String chattingWith;

    /* The followed game */
    public int gameNumber = -1;
    /** 1 a live game (played or observed), 2 an examined one. */
    public int kind;
    /** Style 12's: 1 the user's move, -1 the opponent's, 0 observing, 2 examining, -2 observing an examined game; -99 none. */
    public int relation = -99;
    public String whiteName, blackName;
    public String event;
    public String result, resultText;
    /** Seconds. */
    public int initialTime, whiteTime, blackTime;
    public int increment, bonus;
    public boolean hasBonus;
    /** SAN of each ply, and the mover's clock in seconds after it. */
    public String[] moves = new String[0];
    public int[] times = new int[0];
    public int plyCount;
    /** The current position, and its last move (a chess.Board move int, 0 for none). */
    public String startFen;
    public int startPly;
    public String startMode;
    public boolean dragDisabled;
    public boolean markPlayer = true;
    public int offerCount;
    /** The lines of the last game list asked for. */
    public List<String> listed = new CopyOnWriteArrayList<String>();
    public HashMap<String, String> infoByName = new HashMap<String, String>();
    public HashMap<String, String> titlesByName = new HashMap<String, String>();
    // Clocks while reading a move list.
    public int listWhiteTime, listBlackTime;

    public GameState(GameService service) {
        this.service = service;
    }

    /**
     * Commands go through sender so the reader thread never blocks on writing; out is read when
     * the command runs, not when it is queued.
     */
    public void send(final String command) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing is written when the connection failed.
                if (out != null) {
                    // "\n" rather than println, so the line end does not depend on the platform.
                    out.print(command + "\n");
                    out.flush();
                }
            }
        });
    }

    /** Sends the user's move. */
    public void setPly(int move) {
        send(moveToString(move));
    }

    public void openChat(String name) {
        chattingWith = name;
    }

    public boolean isObserving() {
        return relation == 0 || relation == -2;
    }

    public boolean isExamining() {
        return relation == 2;
    }

    public void end(int newState) {
        state = newState;
        service.onGameEvent(1000, newState);
    }

    /** A move int in coordinates, e.g. "e2e4" or "e7e8q". */
    public static String moveToString(int move) {
        // Example: e7e8q is 4 << 12 | 12 << 6 | 4.
        int promotion = (move >>> 12) & 7;
        return squareName((move >>> 6) & 63) + squareName(move & 63)
                + (promotion != 0 ? "" + "nbrq".charAt(promotion - 1) : "");
    }

    public static String squareName(int square) {
        // 0 is a8 and 63 is h1; 52 gives "e2".
        return "" + (char) ('a' + square % 8) + (char) ('8' - square / 8);
    }

    public static int square(String name) {
        // "e2" gives 6 * 8 + 4 = 52.
        return ('8' - name.charAt(1)) * 8 + (name.charAt(0) - 'a');
    }

    public void parse(String line) {
        Matcher m;
        if (line.startsWith("<12> ")) {
            parseStyle12(line.split(" +"));
        } else if ((m = LOGIN.matcher(line)).find()) {
            // The guest preference also makes a registered name a guest.
            guest = m.group(1).endsWith("(U)") || service.preferences.getBoolean("online_guest", false);
            // "name(U)" becomes "name".
            userName = m.group(1).replaceAll("\\(.*\\)", "");
            state = 4;
            // Style 12 is asked for after login; without it no "<12> " lines arrive and no board
            // is parsed.
            send("set interface " + ClientInfo.clientName);
            send("set style 12");
            service.onGameEvent(1010, null);
        } else if (line.contains("Invalid password") || line.contains("is not a registered name")) {
            service.close(-2);
        } else if ((m = CREATING.matcher(line)).find()) {
            // Groups name, title, rating per player: "W (1500) B(GM) (2500) ..." gives no title
            // for W and GM for B.
            putInfo(m.group(1), m.group(2), m.group(3));
            putInfo(m.group(4), m.group(5), m.group(6));
            event = m.group(7);
        } else if ((m = GAME_END.matcher(line)).find()) {
            resultText = m.group(4);
            result = m.group(5);
            end(6);
        } else if (line.startsWith("Removing game ") || line.startsWith("You are no longer examining game ")) {
            // Only a followed or finished game returns to 4; in other states the line is ignored.
            if (state == 5 || state == 6)
                end(4);
        } else if (line.contains(" offers you a draw") || line.contains(" would like to abort the game")
                || line.contains(" would like to take back ")) {
            offerCount++;
            service.onGameEvent(1003, line);
        } else if (line.startsWith("Illegal move") || line.startsWith("It is not your move")) {
            service.onGameEvent(1001, null);
        } else if (LIST.matcher(line).find()) {
            listed.add(line);
            service.onGameEvent(1020, null);
        } else if (line.startsWith("Challenge: ")) {
            service.onGameEvent(1002, line);
        } else if (line.startsWith("Limited: ")) {
            limitMessage = line.substring(9);
            service.onGameEvent(1011, limitMessage);
        } else if ((m = MOVE_LIST.matcher(line)).find()) {
            // Clocks restart at move 1: in a 5 0 game "1. e4 (0:02)" leaves white 300 + 0 - 120 *
            // 0 - 2 = 298 seconds. Fractions of a second are ignored.
            int number = Integer.parseInt(m.group(1));
            if (number == 1) {
                listWhiteTime = initialTime;
                listBlackTime = initialTime;
            }
            listWhiteTime += increment - Integer.parseInt(m.group(3)) * 60 - Integer.parseInt(m.group(4));
            // Move n's white ply is 2n - 2 and black's 2n - 1: move 3 fills plies 4 and 5.
            setMove(2 * number - 2, m.group(2), listWhiteTime);
            if (m.group(5) != null) {
                listBlackTime += increment - Integer.parseInt(m.group(6)) * 60 - Integer.parseInt(m.group(7));
                setMove(2 * number - 1, m.group(5), listBlackTime);
            }
            service.onGameEvent(1001, null);
        }
    }

    public void putInfo(String name, String title, String rating) {
        infoByName.put(name, rating);
        if (title != null)
            titlesByName.put(name, title);
    }

    public void setMove(int ply, String san, int time) {
        if (moves.length <= ply) {
            // Grows the arrays to ply + 1; skipped plies stay null with time 0.
            moves = Arrays.copyOf(moves, ply + 1);
            times = Arrays.copyOf(times, ply + 1);
        }
        moves[ply] = san;
        times[ply] = time;
    }

    /**
     * f[1..8] the ranks 8 to 1 ('-' empty), f[9] W or B to move, f[10] the file of a double pawn
     * push or -1, f[11..14] castling KQkq, f[15] halfmove clock, f[16] game number, f[17] and
     * f[18] the players, f[19] relation, f[20] initial minutes, f[21] increment, f[24] and f[25]
     * the clocks in seconds, f[26] the number of the move to make, f[27] the last move as
     * "P/e2-e4" (or "o-o", "none"), f[29] it in SAN.
     */
    public void parseStyle12(String[] f) {
        // Ranks 8 to 1 joined give the 64 squares from a8 to h1, empty ones as spaces.
        char[] squares = String.join("", Arrays.copyOfRange(f, 1, 9)).replace('-', ' ').toCharArray();
        StringBuilder fen = new StringBuilder(Board.placement(squares));
        boolean whiteToMove = "W".equals(f[9]);
        String castling = ("1".equals(f[11]) ? "K" : "") + ("1".equals(f[12]) ? "Q" : "")
                + ("1".equals(f[13]) ? "k" : "") + ("1".equals(f[14]) ? "q" : "");
        int epFile = Integer.parseInt(f[10]);
        // The en passant target is on rank 6 when white moves (16 + file) and on rank 3 when black
        // does (40 + file): file 4 with white to move gives 20, e6.
        fen.append(whiteToMove ? " w " : " b ").append(castling.isEmpty() ? "-" : castling)
                .append(' ').append(epFile < 0 ? "-" : squareName((whiteToMove ? 16 : 40) + epFile))
                .append(' ').append(f[15]).append(' ').append(f[26]);

        int number = Integer.parseInt(f[16]);
        // A new game number drops the old moves, times, offers and result.
        if (number != gameNumber) {
            gameNumber = number;
            moves = new String[0];
            times = new int[0];
            offerCount = 0;
            result = null;
            resultText = null;
        }
        whiteName = f[17];
        blackName = f[18];
        relation = Integer.parseInt(f[19]);
        // Examining or observing an examined game is kind 2.
        kind = relation == 2 || relation == -2 ? 2 : 1;
        dragDisabled = isObserving();
        // f[20] is minutes; initialTime is seconds.
        initialTime = Integer.parseInt(f[20]) * 60;
        increment = Integer.parseInt(f[21]);
        hasBonus = increment > 0;
        bonus = increment;
        whiteTime = Integer.parseInt(f[24]);
        blackTime = Integer.parseInt(f[25]);
        // Move 3 gives ply 4 with white to move and 5 with black.
        plyCount = 2 * (Integer.parseInt(f[26]) - 1) + (whiteToMove ? 0 : 1);
        if (plyCount > 0 && !"none".equals(f[29]))
            setMove(plyCount - 1, f[29], whiteToMove ? blackTime : whiteTime);
        startFen = fen.toString();
        startPly = lastMove(f[27], !whiteToMove);
        startMode = null;

        // 1000 is sent only on entering state 5; 1001 goes with every board.
        if (state != 5) {
            state = 5;
            service.onGameEvent(1000, 5);
        }
        service.onGameEvent(1001, null);
    }

    /** The move int of style 12's "P/e7-e8=Q", "o-o" or "o-o-o" played by the given side; 0 for "none". */
    public static int lastMove(String verbose, boolean white) {
        // The castling side's back rank: 1 for white, 8 for black.
        String row = white ? "1" : "8";
        if (verbose.equals("o-o"))
            return square("e" + row) << 6 | square("g" + row);
        if (verbose.equals("o-o-o"))
            return square("e" + row) << 6 | square("c" + row);
        // Anything but the "P/e2-e4" form, including "none", gives 0.
        if (verbose.length() < 7 || verbose.charAt(1) != '/')
            return 0;
        // In "P/e7-e8=Q" the piece is at index 8; lengths up to 8 mean no promotion.
        int promotion = verbose.length() > 8 ? "nbrq".indexOf(Character.toLowerCase(verbose.charAt(8))) + 1 : 0;
        return promotion << 12 | square(verbose.substring(2, 4)) << 6 | square(verbose.substring(5, 7));
    }
}

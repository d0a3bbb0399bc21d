package online;

import com.telbeza.chess.GameService;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.TrialStatus;

/**
 * The game state with the club's account, correspondence games and examined games. Lines
 * understood here besides GameState's:
 * <pre>
 * Account: TEXT              the account, sent after login: "member", "unpaid" or a trial
 *                            ("Free trial until 2026-12-31", see TrialStatus)
 * Correspondence: #ID TEXT   a new move in correspondence game ID
 * [Event ...] ... RESULT     a PGN (the answer to "logpgn #ID"), up to its movetext's result
 * </pre>
 * Events: 1015 correspondence notifies changed, 1017 account info and membership, 1018 pgn read.
 */
public class ExaminedGameState extends GameState {
    public static final Pattern ACCOUNT = Pattern.compile("^Account: (.*)$");
    public static final Pattern CORRESPONDENCE = Pattern.compile("^Correspondence: #(\\d+) (.*)$");
    /**
     * The result must end the line, trailing whitespace allowed.
     */
    public static final Pattern PGN_END = Pattern.compile("(1-0|0-1|1/2-1/2|\\*)\\s*$");

    public boolean member;
    /** Info of the players of examined games, by name. */
    public HashMap<String, String> examinedGames = new HashMap<String, String>();
    /** Correspondence game id to the text of its new move. */
    public HashMap<Integer, String> correspondenceNotifies = new HashMap<Integer, String>();
    /** The correspondence game on screen. */
    public int selectedGame;
    public String pgn;
    public StringBuilder pgnLines;

    public ExaminedGameState(GameService service) {
        super(service);
    }

    public void selectGame(int gameId) {
        selectedGame = gameId;
    }

    // A new map replaces the old one, so a loop over the old map's keys may call this.
    public void clearCorrespondenceNotify(int gameId) {
        // Copy on write: readers of the old map never see it change.
        HashMap<Integer, String> notifies = new HashMap<Integer, String>(correspondenceNotifies);
        notifies.remove(gameId);
        correspondenceNotifies = notifies;
    }

    @Override
    public void parse(String line) {
        Matcher m;
        // A new "[Event " line drops any PGN still being collected.
        if (line.startsWith("[Event "))
            pgnLines = new StringBuilder();
        // While a PGN is collected every line goes into it, so account, correspondence and
        // GameState lines are not handled until it ends.
        if (pgnLines != null) {
            pgnLines.append(line).append('\n');
            // Tag lines are excluded so only movetext can end the PGN.
            if (!line.startsWith("[") && PGN_END.matcher(line).find()) {
                pgn = pgnLines.toString();
                pgnLines = null;
                service.onGameEvent(1018, pgn);
            }
            return;
        }
        if ((m = ACCOUNT.matcher(line)).find()) {
            accountInfo = m.group(1);
            // A guest is never a member whatever the text; a trial text matching
            // TrialStatus.TRIAL_PATTERN counts as membership.
            member = !guest && (accountInfo.equals("member") || TrialStatus.TRIAL_PATTERN.matcher(accountInfo).find());
            service.onGameEvent(1017, member);
        } else if ((m = CORRESPONDENCE.matcher(line)).find()) {
            // Copied for the same reason as in clearCorrespondenceNotify.
            HashMap<Integer, String> notifies = new HashMap<Integer, String>(correspondenceNotifies);
            // An id longer than an int can hold throws NumberFormatException.
            notifies.put(Integer.valueOf(m.group(1)), m.group(2));
            correspondenceNotifies = notifies;
            service.onGameEvent(1015, null);
        } else {
            super.parse(line);
        }
    }
}

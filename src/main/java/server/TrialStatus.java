package server;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The free trial in the account info text that the server sends after login. During a trial the
 * text holds "Free trial until yyyy-MM-dd", e.g. "Free trial until 2026-12-31"; the date is the
 * trial's last day.
 */
public class TrialStatus {
    public static final Pattern TRIAL_PATTERN = Pattern.compile("Free trial until (\\d{4}-\\d{2}-\\d{2})");
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public String accountInfo;

    public TrialStatus(String accountInfo) {
        // accountInfo must not be null, because the matcher throws on null.
        this.accountInfo = accountInfo;
    }

    /** The trial's end date as yyyy-MM-dd, or null when the text holds no trial. */
    public String getEndDate() {
        Matcher m = TRIAL_PATTERN.matcher(accountInfo);
        // find searches the whole text, and the first trial date found wins.
        return m.find() ? m.group(1) : null;
    }
}

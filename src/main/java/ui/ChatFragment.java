package ui;

import com.talvafen.android.R;

/**
 * A conversation with the player in the "chattingWith" argument; "-1" is the current game's
 * opponent.
 */
public class ChatFragment extends ConsoleFragment {
	@Override
	public int getTitle() {
		return R.string.online_chat_title;
	}

	public String chattingWith() {
		// Missing arguments or key give "", which is not "-1" and so is taken as a player name.
		return getArguments() != null ? getArguments().getString("chattingWith", "") : "";
	}

	@Override
	public String getCommand(String line) {
		// The line goes to the server with only this prefix added; the echo shows it without the
		// prefix.
		return "-1".equals(chattingWith()) ? "say " + line : "tell " + chattingWith() + " " + line;
	}

	@Override
	public String getFilter() {
		// The whole server line must match, so only those says or tells lines are shown.
		return "-1".equals(chattingWith()) ? ".* says: .*" : chattingWith() + " tells you: .*";
	}
}

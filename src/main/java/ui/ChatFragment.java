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

	@Override
	public String getCommand(String line) {
		String chattingWith = getArguments() != null ? getArguments().getString("chattingWith", "") : "";
		if ("-1".equals(chattingWith))
			return "say " + line;
		return "tell " + chattingWith + " " + line;
	}
}

package online;

import com.talvafen.android.R;

import ui.ConsoleFragment;

/**
 * Chat and friends. With the "tabSelected" argument 0 (chat) a typed line is a name followed by
 * a tell (the server's answer to a tell to an absent player shows too); otherwise the typed name
 * is added as a friend, and the friends are listed.
 */
public class SocialFragment extends ConsoleFragment {
	public boolean isChat() {
		// With no arguments or no key, -1 selects the friends tab.
		return getArguments() != null && getArguments().getInt("tabSelected", -1) == 0;
	}

	@Override
	public int getTitle() {
		return isChat() ? R.string.online_chat_title : R.string.online_friends_title;
	}

	@Override
	public String getCommand(String line) {
		return (isChat() ? "tell " : "+notify ") + line;
	}

	@Override
	public String getRequest() {
		// Chat asks for nothing when it opens. Friends asks "=notify" to get the list.
		return isChat() ? null : "=notify";
	}

	@Override
	public String getFilter() {
		return isChat() ? ".* tells you: .*|\\S+ is not logged in\\." : "Friends:.*";
	}
}

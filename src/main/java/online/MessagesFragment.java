package online;

import com.talvafen.android.R;

import ui.ConsoleFragment;

/**
 * The user's messages; the typed line is the recipient's name followed by the text of one to send.
 */
public class MessagesFragment extends ConsoleFragment {
	@Override
	public int getTitle() {
		return R.string.online_messages_title;
	}

	@Override
	public String getCommand(String line) {
		// The typed line follows "message ", so "NAME hello" sends hello to NAME.
		return "message " + line;
	}

	@Override
	public String getRequest() {
		return "messages";
	}

	@Override
	public String getFilter() {
		return "Message.*";
	}
}

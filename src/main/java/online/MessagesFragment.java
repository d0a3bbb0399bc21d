package online;

import com.talvafen.android.R;

import ui.ConsoleFragment;

/**
 * Sends a message: the typed line is the recipient's name followed by the text.
 */
public class MessagesFragment extends ConsoleFragment {
	@Override
	public int getTitle() {
		return R.string.online_messages_title;
	}

	@Override
	public String getCommand(String line) {
		return "message " + line;
	}
}

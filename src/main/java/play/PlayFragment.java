package play;

import com.talvafen.android.R;

import ui.ConsoleFragment;

/**
 * Seeks a game; the typed line holds the time and increment in minutes, e.g. "5 0".
 */
public class PlayFragment extends ConsoleFragment {
	@Override
	public int getTitle() {
		return R.string.online_play_title;
	}

	@Override
	public String getCommand(String line) {
		// For example, "5 0" is sent as "seek 5 0".
		return "seek " + line;
	}
}

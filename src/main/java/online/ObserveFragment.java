package online;

import com.talvafen.android.R;

import ui.ConsoleFragment;

/**
 * Observes the game of the player whose name is typed.
 */
public class ObserveFragment extends ConsoleFragment {
	@Override
	public int getTitle() {
		return R.string.online_observe_title;
	}

	@Override
	public String getCommand(String line) {
		return "observe " + line;
	}
}

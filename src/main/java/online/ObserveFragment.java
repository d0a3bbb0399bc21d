package online;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.telbeza.chess.BaseActivity;

import java.util.ArrayList;

/**
 * The games in progress ("games"); a tap observes one. The arguments "command" and "tap" ask for
 * another list and say what a tap sends before the game's number (the History's "examine NAME ").
 */
public class ObserveFragment extends ListFragment {
	public String arg(String key, String value) {
		return getArguments() != null ? getArguments().getString(key, value) : value;
	}

	public GameState game() {
		return ((BaseActivity) getActivity()).gameState;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Without a game state nothing is requested and the list stays empty.
		if (game() != null) {
			// Cleared before the request is sent.
			game().listed.clear();
			game().send(arg("command", "games"));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle state) {
		super.onViewCreated(view, state);
		if (game() != null)
			setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>(game().listed)));
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// The game's number is the line's first field, ending at a colon or space. For example, "
		// 12: A vs B" sends "observe 12".
		game().send(arg("tap", "observe ") + list.getItemAtPosition(position).toString().trim().split("[: ]")[0]);
	}
}

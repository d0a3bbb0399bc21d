package com.telbeza.chess.db;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.talvafen.android.R;
import com.telbeza.chess.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Statistics of the position in the "fen" argument from the web API's "stats" request: the moves
 * played from it with their counts and results, then the games that reach it; a tap on a game opens it.
 */
public class PositionStatsFragment extends ListFragment {
	/** The game id of each row, 0 for a move. */
	public final List<Long> gameIds = new ArrayList<>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.menu_db_search_position);
		// The list starts empty and gets one row per recognised line of the answer.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		setListAdapter(adapter);
		GameResponseHandler handler = new GameResponseHandler(null, null, null) {
			@Override
			public void onSuccess(String body) {
				// The answer can arrive after the fragment has left its activity, when getString
				// and getActivity are no longer usable.
				if (!isAdded())
					return;
				// Lines are tab separated with 6 fields: "move" and five texts, or "game", the
				// game id and four texts. Any other line is skipped.
				for (String line : body.split("\n")) {
					String[] f = line.split("\t");
					if (f.length == 6 && "move".equals(f[0])) {
						adapter.add(getString(R.string.db_stats_move, f[1], f[2], f[3], f[4], f[5]));
						// gameIds gets one entry per adapter row, so a row's position indexes
						// both.
						gameIds.add(0L);
					} else if (f.length == 6 && "game".equals(f[0])) {
						adapter.add(getString(R.string.db_stats_game, f[2], f[3], f[4], f[5]));
						gameIds.add(Long.parseLong(f[1]));
					}
				}
			}

			@Override
			public void onFailure() {
				if (isAdded())
					Toast.makeText(getActivity(), R.string.db_search_error, Toast.LENGTH_LONG).show();
			}
		};
		try {
			HttpUtils.get(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("db_api_url", "https://chess.vendor.example/api/db")
					+ "/stats?fen=" + URLEncoder.encode(getArguments().getString("fen"), "UTF-8"), handler);
		} catch (Exception e) {
			// A missing "fen" argument or a URL that cannot be built shows the same error as a
			// failed request.
			handler.onFailure();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Move rows carry id 0, so tapping them does nothing.
		if (gameIds.get(position) != 0)
			startActivity(new Intent(getActivity(), DbGameActivity.class).putExtra("gameId", gameIds.get(position)));
	}
}

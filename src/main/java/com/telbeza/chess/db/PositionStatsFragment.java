package com.telbeza.chess.db;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.talvafen.android.R;

import java.util.ArrayList;

/**
 * Statistics of the position in the "fen" argument. Fetching them from the web API is not done
 * yet: the list stays empty.
 */
public class PositionStatsFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.menu_db_search_position);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()));
	}
}

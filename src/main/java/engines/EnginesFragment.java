/*
 * Shows a single-choice list of engine paths: the default path, the play engine's path and the
 * analysis engine's path, in that order and without duplicates. A row shows the engine's "id name"
 * above its path, or only the path when the engine gave no name. key picks which preference a tap
 * writes, and the row holding that preference's current value starts checked.
 */
package engines;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.telbeza.chess.engine.EnginesActivity;

import java.util.ArrayList;
import java.util.List;

import engine.Engine;
import engine.EngineInfo;

/**
 * The engines the app knows (the default one and those chosen in the settings); a tap makes one
 * the engine for play, or for analysis when the activity was opened with type "analysis".
 */
public class EnginesFragment extends ListFragment {
	public String key;
	public List<String> paths = new ArrayList<String>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// analysisMode 1 selects the analysis engine's preference; any other value selects the
		// play engine's.
		key = ((EnginesActivity) getActivity()).analysisMode == 1 ? "analysis_engine_path" : "engine_path";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String[] known = { Engine.DEFAULT_PATH, prefs.getString("engine_path", Engine.DEFAULT_PATH),
				prefs.getString("analysis_engine_path", Engine.DEFAULT_PATH) };
		List<String> labels = new ArrayList<String>();
		for (String path : known) {
			// Repeated paths are skipped so paths and labels stay index-aligned. When both
			// preferences hold the default, there is only one row.
			if (paths.contains(path))
				continue;
			paths.add(path);
			// The first probe of a path runs the engine on this thread, and later calls reuse the
			// cached answer. An engine that cannot run gives an empty answer, so its row shows
			// just the path.
			String name = EngineInfo.find(EngineInfo.probe(path), "id name ");
			labels.add(name == null ? path : name + "\n" + path);
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, labels));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The key's value is always one of the known paths, since both preferences are read with
		// the same default, so some row is checked.
		getListView().setItemChecked(paths.indexOf(prefs.getString(key, Engine.DEFAULT_PATH)), true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(key, paths.get(position)).apply();
	}
}

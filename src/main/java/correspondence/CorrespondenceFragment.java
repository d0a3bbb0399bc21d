package correspondence;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvafen.android.R;
import com.talvafen.android.correspondence.CorrespondencePlayActivity;
import com.telbeza.chess.BaseActivity;

import java.util.ArrayList;
import java.util.Map;

import online.ExaminedGameState;

/**
 * The correspondence games with a new move; a tap opens the game.
 */
public class CorrespondenceFragment extends Fragment implements AdapterView.OnItemClickListener {
	public ArrayList<Integer> gameIds = new ArrayList<Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_list, container, false);
		((TextView) view.findViewById(R.id.title)).setText(R.string.online_correspondence_title);
		ArrayList<String> items = new ArrayList<String>();
		ExaminedGameState gameState = (ExaminedGameState) ((BaseActivity) getActivity()).gameState;
		if (gameState != null) {
			for (Map.Entry<Integer, String> entry : gameState.correspondenceNotifies.entrySet()) {
				gameIds.add(entry.getKey());
				items.add("#" + entry.getKey() + " " + entry.getValue());
			}
		}
		ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), CorrespondencePlayActivity.class);
		intent.putExtra("gameId", gameIds.get(position));
		startActivity(intent);
	}
}

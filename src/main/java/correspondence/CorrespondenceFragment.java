/*
 * Lists the user's correspondence games on a title-and-list screen. onCreateView clears the game
 * list and sends "cc-list" through the activity's gameState when there is one. Each String passed
 * to handleMessage that matches GAME adds an entry to games and a row to the adapter together, so
 * a row's position is its index in games. A tap starts CorrespondencePlayActivity with that
 * entry's game id and status.
 */
package correspondence;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The user's correspondence games, from the answer to "cc-list"; a tap opens the game.
 */
public class CorrespondenceFragment extends Fragment implements AdapterView.OnItemClickListener, Handler.Callback {
	/**
	 * Group 1 is the game id, group 2 the status number, and group 3 the text shown. For example,
	 * "CC: #12 3 vs player1" gives the entry {12, 3} and the row "#12 vs player1".
	 */
	public static final Pattern GAME = Pattern.compile("^CC: #(\\d+) (\\d+) (.*)$");
	/**
	 * Each entry is {game id, status}, at the same index as its adapter row.
	 */
	public ArrayList<int[]> games = new ArrayList<int[]>();
	public ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_list, container, false);
		((TextView) view.findViewById(R.id.title)).setText(R.string.online_correspondence_title);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// A recreated view gets a new, empty adapter, so old entries are dropped to keep both
		// lists aligned.
		games.clear();
		ListView list = view.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		if (((BaseActivity) getActivity()).gameState != null)
			((BaseActivity) getActivity()).gameState.send("cc-list");
		return view;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// msg.obj must be a String. Lines that do not match are ignored but still count as
		// handled.
		Matcher m = GAME.matcher((String) msg.obj);
		if (m.find()) {
			games.add(new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
			adapter.add("#" + m.group(1) + " " + m.group(3));
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), CorrespondencePlayActivity.class);
		// Both extras are read from the games entry at the tapped row's position.
		intent.putExtra("gameId", games.get(position)[0]);
		intent.putExtra("gameStatus", games.get(position)[1]);
		startActivity(intent);
	}
}

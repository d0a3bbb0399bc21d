/*
 * Lists the videos the server sends. onCreateView sends "videos" through the activity's game
 * state, if it has one. Each message handled after that which splits into "Video:", a URL and a
 * title adds the URL to urls and the title to the adapter at the same index. A tap reads both back
 * by position and starts the video player with them.
 */
package videos;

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
import com.talvafen.android.video.VideoPlayerActivity;
import com.telbeza.chess.BaseActivity;

import java.util.ArrayList;

/**
 * The club's videos, from the answer to "videos" ("Video: URL TITLE"); a tap plays one.
 */
public class VideosFragment extends Fragment implements AdapterView.OnItemClickListener, Handler.Callback {
	public ArrayList<String> urls = new ArrayList<String>();
	public ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_list, container, false);
		((TextView) view.findViewById(R.id.title)).setText(R.string.online_videos_title);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// The adapter was just made anew and is empty, so the old URLs must go too, or positions
		// would no longer match between the two lists.
		urls.clear();
		ListView list = view.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		if (((BaseActivity) getActivity()).gameState != null)
			((BaseActivity) getActivity()).gameState.send("videos");
		return view;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The limit of 3 keeps the spaces inside the title: "Video: u a b" splits into "Video:",
		// "u" and "a b".
		String[] video = ((String) msg.obj).split(" ", 3);
		if (video.length == 3 && video[0].equals("Video:")) {
			urls.add(video[1]);
			adapter.add(video[2]);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
		// handleMessage adds to both lists together, so position indexes the same video in each.
		intent.putExtra("videoUrl", urls.get(position));
		intent.putExtra("videoTitle", adapter.getItem(position));
		startActivity(intent);
	}
}

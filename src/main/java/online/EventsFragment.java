package online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvafen.android.R;

/**
 * The club's events.
 */
public class EventsFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_text, container, false);
		((TextView) view.findViewById(R.id.title)).setText(R.string.online_events_title);
		((TextView) view.findViewById(R.id.text)).setText(R.string.online_events_empty);
		return view;
	}
}

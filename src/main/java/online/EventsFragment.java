/*
 * Configures the console screen with a title, the "events" request and a filter pattern for Event
 * lines, and hides the row holding the text input.
 */
package online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvafen.android.R;

import ui.ConsoleFragment;

/**
 * The club's events.
 */
public class EventsFragment extends ConsoleFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Hiding the input's parent removes the whole row around the field, not only the field
		// itself.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((View) input.getParent()).setVisibility(View.GONE);
		return view;
	}

	@Override
	public int getTitle() {
		return R.string.online_events_title;
	}

	@Override
	public String getRequest() {
		return "events";
	}

	@Override
	public String getFilter() {
		return "Event: .*";
	}
}

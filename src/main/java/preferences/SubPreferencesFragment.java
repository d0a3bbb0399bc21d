package preferences;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * A preference screen from the xml resource in the "xml" argument, titled by the "title" string
 * resource argument.
 */
public class SubPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The "xml" and "title" arguments are required; without arguments this throws.
		setPreferencesFromResource(getArguments().getInt("xml"), rootKey);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on resume, so going back from a sub-screen restores the parent's title.
		getActivity().setTitle(getArguments().getInt("title"));
	}
}

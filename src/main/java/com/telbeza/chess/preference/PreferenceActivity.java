package com.telbeza.chess.preference;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.talvafen.android.R;

import online.App;
import preferences.SubPreferencesFragment;
import ui.SingleFragmentActivity;

/**
 * The settings: the application's preference screen in R.id.Fragment, where SubPreferenceScreen
 * pushes its sub-screens.
 */
public class PreferenceActivity extends SingleFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the screens already shown, so adding the
		// root again would stack a second one.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putInt("title", R.string.preferences);
			// The application decides which preference XML the root screen shows.
			args.putInt("xml", ((App) getApplication()).getCustomPreferencesXml());
			Fragment fragment = new SubPreferencesFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.Fragment, fragment, "preferences").commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes back one screen, so it leaves a sub-screen first.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

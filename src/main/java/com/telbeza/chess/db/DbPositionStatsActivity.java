/*
 * Hosts a position-statistics fragment and passes the FEN string from the launching intent to it
 * as the fragment's "fen" argument. The action bar's up item behaves like Back.
 */
package com.telbeza.chess.db;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talvafen.android.R;

import ui.SingleFragmentActivity;

public class DbPositionStatsActivity extends SingleFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// homeEnabled is set before super.onCreate, which reads it while setting up the
		// action bar.
		homeEnabled = false;
		super.onCreate(savedInstanceState);
		
		Fragment fragment = new PositionStatsFragment();
		Bundle args = new Bundle();

		args.putString("fen", getIntent().getStringExtra("fen"));
		fragment.setArguments(args);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// replace swaps out whatever the container holds. The tag allows a later lookup, and
		// because no back stack entry is added, Back leaves the activity.
		fragmentTransaction.replace(R.id.Fragment, fragment, "position_stats");
		fragmentTransaction.commit();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up item goes through onBackPressed, so it closes the screen the same way Back does.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
}

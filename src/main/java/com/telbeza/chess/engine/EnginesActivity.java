/*
 * Hosts the engines fragment and records in analysisMode whether the screen was opened for
 * analysis. The action bar's up item behaves like Back.
 */
package com.telbeza.chess.engine;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talvafen.android.R;

import engines.EnginesFragment;
import ui.SingleFragmentActivity;

public class EnginesActivity extends SingleFragmentActivity {
	/**
	 * analysisMode is 1 when the intent's "type" extra is "analysis", and 0 otherwise, including
	 * when the extra is missing. It is set before the fragment is committed.
	 */
	public int analysisMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		homeEnabled = false;
		super.onCreate(savedInstanceState);
		
		String type = getIntent().getStringExtra("type");
		if ("analysis".equals(type))
			analysisMode = 1;
		else
			analysisMode = 0;
		
		Fragment fragment = new EnginesFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// No back stack entry is added, so Back leaves the activity.
		fragmentTransaction.replace(R.id.Fragment, fragment, "engines");
		fragmentTransaction.commit();		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
}

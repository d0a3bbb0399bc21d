/*
 * Shows the online console by placing a new ConsoleFragment in the R.id.Fragment container under
 * the tag console. Before that, pendingResult and showEndgame are cleared ahead of super.onCreate.
 */
package com.telbeza.chess;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talvafen.android.R;

import ui.ConsoleFragment;

public class OnlineConsoleActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		pendingResult = false;
		showEndgame = false;
		super.onCreate(savedInstanceState);
		FragmentManager fragmentManager = getSupportFragmentManager();
		androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment consoleFragment = new ConsoleFragment();
		fragmentTransaction.replace(R.id.Fragment, consoleFragment, "console");

		fragmentTransaction.commit();
	}
}

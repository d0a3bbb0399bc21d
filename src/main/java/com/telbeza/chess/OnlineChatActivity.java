/*
 * Opens a chat screen. It reads an optional chattingWith extra and passes it, with calledFromChat
 * set to false, to a new ChatFragment. That fragment is placed in the R.id.Fragment container
 * under the tag chat_conversation.
 */
package com.telbeza.chess;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talvafen.android.R;

import ui.ChatFragment;

public class OnlineChatActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both inherited flags are set before super.onCreate, so they already read false while the
		// base class creates the activity.
		pendingResult = false;
		showEndgame = false;
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		
		final String chattingWith;
		// A missing extras bundle or a missing key falls back to an empty string rather than
		// leaving the fragment argument unset.
		if (extras != null && extras.containsKey("chattingWith"))
			chattingWith = extras.getString("chattingWith");
		else
			chattingWith = "";
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		Fragment chatFragment = new ChatFragment();
		Bundle args = new Bundle();
		args.putString("chattingWith", chattingWith);
		args.putBoolean("calledFromChat", false);
		
		chatFragment.setArguments(args);
		// replace swaps out whatever fragment the container holds, and the tag lets the fragment
		// be looked up later.
		fragmentTransaction.replace(R.id.Fragment, chatFragment, "chat_conversation");

		fragmentTransaction.commit();
	}
}

/*
 * Builds the account screen from a title-and-text layout. The text holds the user name from the
 * activity's gameState, plus accountInfo on a second line when that is non-null. An upgrade button
 * is inserted into the layout and calls the activity's openUpgrade.
 */
package icc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvafen.android.R;
import com.telbeza.chess.BaseActivity;

import online.GameState;

/**
 * The user's account: the login name and the account information the server sent, and the
 * upgrade action.
 */
public class AccountFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_text, container, false);
		((TextView) view.findViewById(R.id.title)).setText(R.string.online_account_title);
		GameState gameState = ((BaseActivity) getActivity()).gameState;
		// Without a gameState the text keeps the layout's content, but the upgrade button is still
		// added.
		if (gameState != null)
			((TextView) view.findViewById(R.id.text)).setText(gameState.userName
					+ (gameState.accountInfo != null ? "\n" + gameState.accountInfo : ""));
		// The button goes in at child index 1 of the root, which therefore must be a ViewGroup
		// with at least one child.
		Button upgrade = new Button(getActivity());
		upgrade.setId(R.id.account_upgrade);
		upgrade.setText(R.string.limited_button);
		// The activity is looked up at click time rather than captured when the view is created.
		upgrade.setOnClickListener(v -> ((BaseActivity) getActivity()).openUpgrade());
		((ViewGroup) view).addView(upgrade, 1);
		return view;
	}
}

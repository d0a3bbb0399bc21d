package ui;

import android.os.Bundle;

import com.talvafen.android.R;

import base.BaseActivity;

/**
 * A toolbar over one fragment in R.id.Fragment, which the subclass puts there.
 */
public class SingleFragmentActivity extends BaseActivity {
	/** Read by onCreate: whether the toolbar's home button is enabled. */
	public boolean homeEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment);
		setSupportActionBar(findViewById(R.id.Toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Read only here, so a subclass must set homeEnabled before calling super.onCreate. Later
		// changes do nothing.
		getSupportActionBar().setHomeButtonEnabled(homeEnabled);
	}
}

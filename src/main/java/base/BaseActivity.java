package base;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talvafen.android.R;

/**
 * Plain screen: its layout's Toolbar, if it has one and the screen did not set an action bar
 * itself, becomes the action bar, whose home button finishes the screen.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Runs after the subclass's onCreate has set the layout, so the Toolbar can be found and an
	 * action bar set there is kept.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = findViewById(R.id.Toolbar);
		if (toolbar != null && getSupportActionBar() == null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

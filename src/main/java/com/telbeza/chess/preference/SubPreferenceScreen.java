/*
 * A preference row that opens a nested preference screen. On click it finds the hosting
 * AppCompatActivity and puts a SubPreferencesFragment into its fragment container, passing this
 * row's title and XML resource ids. The transaction is added to the back stack, so Back returns to
 * the parent screen. If no activity can be found, the click only writes a log line.
 */
package com.telbeza.chess.preference;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import com.talvafen.android.R;

import preferences.SubPreferencesFragment;

public class SubPreferenceScreen extends Preference {
	public Context context;
	public int titleResId;
	public int xmlResId;

	public SubPreferenceScreen(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
		// title is read from the android namespace and xml without a namespace. Each is -1 when it
		// is absent.
		titleResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", -1);
		xmlResId = attrs.getAttributeResourceValue(null, "xml", -1);
	}
	@Override
	public void onClick() {
		AppCompatActivity activity = null;
		// A preference's context may be a theme wrapper around the activity rather than the
		// activity itself. Platform and AppCompat wrappers are separate classes, so each is
		// checked and unwrapped one level before the context itself is tried. Anything wrapped
		// more deeply falls through to the log branch.
		if (context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getBaseContext() instanceof AppCompatActivity) {
			activity = (AppCompatActivity)((ContextThemeWrapper)context).getBaseContext();
		} else if (context instanceof androidx.appcompat.view.ContextThemeWrapper && ((androidx.appcompat.view.ContextThemeWrapper)context).getBaseContext() instanceof AppCompatActivity) {
			activity = (AppCompatActivity)((androidx.appcompat.view.ContextThemeWrapper)context).getBaseContext();
		} else if (context instanceof AppCompatActivity){
			activity = (AppCompatActivity)context;
		} 
		if (activity != null) {
			Bundle args = new Bundle();
			// Missing ids reach the fragment as -1.
			args.putInt("title", titleResId);
			args.putInt("xml", xmlResId);
			
			Fragment fragment = new SubPreferencesFragment();
			fragment.setArguments(args);
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			// The host activity's layout must contain the R.id.Fragment container that this
			// replaces.
			fragmentTransaction.replace(R.id.Fragment, fragment, "subpreferences");
			// The back stack entry lets Back pop this screen and restore the parent list.
			fragmentTransaction.addToBackStack("subpreferences");
			fragmentTransaction.commit();
		} else {
			Log.d("SubPreferenceScreen", "Error, could not get an AppCompatActivity from " + context);
		}
	}
}

package com.telbeza.chess;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public class Utils {

	/** The manifest's versionName, or "" if the package cannot be looked up. */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Detaches background drawables and removes child views under view, so a destroyed screen's
	 * bitmaps can be collected.
	 */
	public static void releaseViews(View view) {
		// Clearing the callback drops the drawable's reference back to the view, so a drawable
		// that outlives the screen does not hold it.
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are released before removeAllViews detaches them; an AdapterView's children
			// are visited but stay attached.
			for (int i = 0; i < group.getChildCount(); i++)
				releaseViews(group.getChildAt(i));
			// AdapterView does not support removeAllViews.
			if (!(view instanceof AdapterView))
				group.removeAllViews();
		}
	}
}

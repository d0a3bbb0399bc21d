package util;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.talvafen.android.R;

/**
 * Start-up work of the application.
 */
public class Initializer {
    /** Stores the default value of every setting that has none yet. */
    public static void init(Context context) {
        // False sets defaults only on the first run and never overwrites stored values.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    }
}

/*
 * Inflates the help layout as the fragment's view; passing false lets the fragment manager, not
 * the inflater, attach it to the container.
 */
package icc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvafen.android.R;

/**
 * A page of help text.
 */
public class HelpFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help, container, false);
    }
}

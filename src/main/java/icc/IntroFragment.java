/*
 * Inflates the layout that getLayout names, which subclasses override to swap the content, keeps
 * its intro_layout LinearLayout, and sets that layout's orientation from the current
 * configuration.
 */
package icc;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.talvafen.android.R;

/**
 * The start screen's welcome page: its picture stands beside the text in landscape and above it
 * in portrait.
 */
public class IntroFragment extends Fragment {
    public LinearLayout layout;

    public int getLayout() {
        return R.layout.intro;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        layout = view.findViewById(R.id.intro_layout);
        // Runs after the lookup so the stored layout exists; updateLayout is public and may be
        // called again to reapply the orientation.
        updateLayout();
        return view;
    }

    public void updateLayout() {
        // layout is null before onCreateView has run, or when the inflated layout has no
        // intro_layout.
        if (layout != null) {
            layout.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
    }
}

/*
 * Inflates the sidebar, registers itself as the click listener of four of its buttons, then maps
 * the clicked button's id to an offline activity class and starts that activity.
 */
package icc;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvafen.android.R;
import com.telbeza.chess.OfflinePlayActivity;
import com.telbeza.chess.PgnActivity;
import com.telbeza.chess.ProblemActivity;
import com.telbeza.chess.preference.PreferenceActivity;

/**
 * The start screen's sidebar. Log in, Guest, Free trial and Help call TalvaFenActivity's
 * on...Action methods (android:onClick); the others open the offline screens.
 */
public class SidebarFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sidebar, container, false);
        view.findViewById(R.id.sidebar_offline).setOnClickListener(this);
        view.findViewById(R.id.sidebar_problems).setOnClickListener(this);
        view.findViewById(R.id.sidebar_pgn).setOnClickListener(this);
        view.findViewById(R.id.sidebar_settings).setOnClickListener(this);
        return view;
    }

    /**
     * Each click opens a fresh instance of the chosen screen; nothing from this fragment is passed
     * in the Intent.
     */
    @Override
    public void onClick(View v) {
        Class screen;
        if (v.getId() == R.id.sidebar_offline) {
            screen = OfflinePlayActivity.class;
        } else if (v.getId() == R.id.sidebar_problems) {
            screen = ProblemActivity.class;
        } else if (v.getId() == R.id.sidebar_pgn) {
            screen = PgnActivity.class;
        } else {
            screen = PreferenceActivity.class;
        }
        // The hosting activity is the Intent's context, and the fragment's startActivity launches
        // the screen on top of it.
        startActivity(new Intent(getActivity(), screen));
    }
}

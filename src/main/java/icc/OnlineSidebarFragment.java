package icc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvafen.android.R;

/**
 * The online screen's sidebar; its buttons call TalvaFenOnlineActivity's on...Action methods
 * (android:onClick).
 */
public class OnlineSidebarFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // android:onClick methods are looked up on the hosting activity, so this fragment belongs
        // in TalvaFenOnlineActivity.
        return inflater.inflate(R.layout.online_sidebar, container, false);
    }
}

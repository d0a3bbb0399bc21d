package icc;

import com.talvafen.android.R;

/**
 * The online screen's welcome page, laid out as the start screen's.
 */
public class OnlineIntroFragment extends IntroFragment {
    @Override
    public int getLayout() {
        // This layout needs an intro_layout view as well.
        return R.layout.online_intro;
    }
}

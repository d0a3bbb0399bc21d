package online;

import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.talvafen.android.R;

import base.BaseActivity;

/**
 * A screen of fragments in R.id.Fragment with a sidebar in the drawer R.id.Drawer, opened from
 * the toolbar's button. A fresh screen with a sidebar starts with the drawer open.
 */
public class NavigationActivity extends BaseActivity {
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation);
        Toolbar toolbar = findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.RootView);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens to the drawer so its button follows a swiped drawer too.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's sidebar is in R.id.Drawer once the fragments have started.
        if (savedInstanceState == null && getSupportFragmentManager().findFragmentById(R.id.Drawer) != null) {
            // Opened without animation, so the first frame already shows the sidebar. A restored
            // screen keeps the drawer as it was.
            drawerLayout.openDrawer(GravityCompat.START, false);
        }
        // Called after the drawer's state is restored, so the button matches open or closed.
        drawerToggle.syncState();
    }

    /** Shows the fragment in R.id.Fragment; back returns to the one before. */
    public void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.Fragment, fragment, tag)
                .addToBackStack(tag)
                .commit();
        // The sidebar is closed so that the chosen fragment can be seen.
        drawerLayout.closeDrawers();
    }

    public String getCurrentFragmentTag() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.Fragment);
        // Null before any fragment has been shown in R.id.Fragment.
        return fragment != null ? fragment.getTag() : null;
    }
}

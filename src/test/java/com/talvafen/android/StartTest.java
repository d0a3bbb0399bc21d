/*
 * Robolectric test of the app's entry point. It checks that the manifest's launcher intent names
 * TalvaFenActivity. It then starts that screen and checks that it holds the sidebar and intro
 * fragments under those tags, both showing.
 */
package com.talvafen.android;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import icc.IntroFragment;
import icc.SidebarFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The launcher intent, resolved from the manifest as the device's launcher would. */
    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talvafen.android");
    }

    @Test
    public void launcherShowsSidebarAndIntro() {
        Intent intent = launcherIntent();
        // The launcher is checked here before AppStart.start uses the same intent.
        assertEquals(TalvaFenActivity.class.getName(), intent.getComponent().getClassName());
        TalvaFenActivity a = AppStart.start();
        Fragment sidebar = a.getSupportFragmentManager().findFragmentByTag("sidebar");
        Fragment intro = a.getSupportFragmentManager().findFragmentByTag("intro");
        assertTrue(sidebar instanceof SidebarFragment);
        assertTrue(intro instanceof IntroFragment);
        // The sidebar's view must be VISIBLE, and the intro fragment visible as a fragment: added,
        // not hidden and with its view shown.
        assertEquals(View.VISIBLE, sidebar.getView().getVisibility());
        assertTrue(intro.isVisible());
    }
}

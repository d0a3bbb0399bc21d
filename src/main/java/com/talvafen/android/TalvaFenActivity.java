/*
 * Serves as the offline entry screen. It fills the drawer and content areas with the sidebar and
 * intro fragments, starts a device id task and a background startup thread, and routes taps to the
 * free trial web page, the online screen or help. The online and guest actions store
 * "online_guest" and hand over to TalvaFenOnlineActivity, closing this screen; that activity
 * starts this one again when it finishes, and can ask it to reopen the free trial flow. Each
 * action that needs a permission runs only after PermissionHelper.checkPermission passes. Once the
 * permission is granted, onRequestPermissionsResult reruns that action with the same request code.
 */
package com.talvafen.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.telbeza.chess.Utils;
import com.telbeza.chess.WebViewActivity;

import icc.DeviceIdTask;
import icc.HelpFragment;
import icc.IntroFragment;
import icc.SidebarFragment;

import online.NavigationActivity;
import online.PermissionHelper;

import startup.StartupTask;

public class TalvaFenActivity extends NavigationActivity
        implements Runnable {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceId = sharedPref.getString("device_id", null);
        // DeviceIdTask starts on every launch without a stored "device_id", so the task runs
        // again on later starts until a value is saved.
        if (deviceId == null) {
            new DeviceIdTask(this, sharedPref).execute();
        }

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores the "sidebar" and "intro" fragments itself.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.Drawer, new SidebarFragment(), "sidebar");
            ft.commit();
            FragmentTransaction ft2 = fm.beginTransaction();
            ft2.replace(R.id.Fragment, new IntroFragment(), "intro");
            ft2.commit();
        }

        Bundle extras = getIntent().getExtras();
        // Set by TalvaFenOnlineActivity.finish() when the guest dialog asked for a free trial, so
        // that flow continues here.
        if (extras != null && extras.getBoolean("showFreeTrial")) {
            onFreeTrialAction(null);
        }

        // StartupTask.start runs through run() on a new thread, so it stays off the main thread
        // while the screen is built.
        new Thread(this).start();
    }

    /**
     * When checkPermission returns false nothing opens here; onRequestPermissionsResult calls this
     * again with request code 3 if the permission is granted. It is also called with a null view
     * from onCreate and from that callback, so the view is never used.
     */
    public void onFreeTrialAction(View v) {
        if (PermissionHelper.checkPermission(this, 3)) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.free_trial_title));
            intent.putExtra("url", "https://login.gameserver.example/Registration/Account?returnUrl=android://return-url/");
            intent.putExtra("returnUrl", "android://return-url/");
            startActivity(intent);
        }
    }

    public void onOnlineAction(View v) {
        if (PermissionHelper.checkPermission(this, 1)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed = sharedPref.edit();
            // false marks a member login. TalvaFenOnlineActivity.onCreate reads this key with a
            // default of true and opens the play fragment only when it is true. apply() updates
            // the in-memory preferences at once, so the next activity sees the new value even
            // before the disk write ends.
            ed.putBoolean("online_guest", false);
            ed.apply();
            startActivity(new Intent(getApplicationContext(), TalvaFenOnlineActivity.class));
            // This screen closes; TalvaFenOnlineActivity.finish() starts it again when leaving
            // the online screen.
            finish();
        }
    }

    public void onGuestAction(View v) {
        if (PermissionHelper.checkPermission(this, 2)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed = sharedPref.edit();
            // true makes TalvaFenOnlineActivity open the play fragment on top of its intro.
            ed.putBoolean("online_guest", true);
            ed.apply();
            startActivity(new Intent(getApplicationContext(), TalvaFenOnlineActivity.class));
            finish();
        }
    }

    public void onHelpAction(View v) {
        // Tapping help while help is already the current fragment does nothing, so repeated taps
        // do not stack copies.
        if (!"help".equals(getCurrentFragmentTag())) {
            showFragment(new HelpFragment(), "help");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only the intro fragment is told to redo its layout. When no fragment carries the "intro"
        // tag the lookup returns null and nothing happens.
        if (getSupportFragmentManager().findFragmentByTag("intro") != null) {
            ((IntroFragment) getSupportFragmentManager().findFragmentByTag("intro")).updateLayout();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Utils.releaseViews(findViewById(R.id.RootView));
        System.gc();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the first grant result is checked; an empty array, a denial or an unknown request
        // code falls through to the base class. A granted code reruns its action, which calls
        // checkPermission again before acting.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Request codes match the ones passed to PermissionHelper.checkPermission
            switch (requestCode) {
                case 3:
                    onFreeTrialAction(null);
                    break;
                case 1:
                    onOnlineAction(null);
                    break;
                case 2:
                    onGuestAction(null);
                    break;
            }
        }

        super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
    }

    @Override
    public void run() {
        StartupTask.start();
    }
}

package com.talvafen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the app from its launcher and follows the screens it opens. */
public class AppStart {
    /** The start screen, launched as the manifest declares it. */
    public static TalvaFenActivity start() {
        TalvaFenActivity a = Robolectric.buildActivity(TalvaFenActivity.class, StartTest.launcherIntent()).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Clicks the view with this id in the activity. */
    public static void click(Activity from, int id) {
        from.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The activity that {@code from} started last, which must be a {@code screen}, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }
}

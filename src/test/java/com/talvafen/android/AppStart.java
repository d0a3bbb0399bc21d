package com.talvafen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: starts the app from its launcher and follows the screens it opens, in Android's
 * order: the next screen is created, started, resumed and bound before the previous one stops.
 */
public class AppStart {
    /**
     * Keyed by activity so back can restart an earlier screen through its own controller.
     */
    static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** The start screen, launched as the manifest declares it. */
    public static TalvaFenActivity start() {
        return show(null, TalvaFenActivity.class, StartTest.launcherIntent());
    }

    /** Clicks the view with this id in the activity. */
    public static void click(Activity from, int id) {
        from.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The activity that {@code from} started last, which must be a {@code screen}, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the last screen started was of another class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return show(from, screen, intent);
    }

    /** Back from {@code from}, which finished, to {@code to}: it is started and resumed again before {@code from} stops. */
    public static void back(Activity from, Activity to) {
        // Android's back order: the finishing screen pauses, the one below comes back, then the
        // finished one stops.
        pause(from);
        screens.get(to).restart().resume();
        ShadowLooper.idleMainLooper();
        stop(from);
    }

    static <T extends Activity> T show(Activity from, Class<T> screen, Intent intent) {
        // Null for the first screen, so there is nothing to pause or stop.
        pause(from);
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.put(c.get(), c);
        ShadowLooper.idleMainLooper();
        stop(from);
        return c.get();
    }

    static boolean at(Activity a, Lifecycle.State state) {
        // Activities not built here are never found, so pause and stop skip them.
        return screens.containsKey(a) && ((LifecycleOwner) a).getLifecycle().getCurrentState() == state;
    }

    static void pause(Activity a) {
        if (at(a, Lifecycle.State.RESUMED))
            screens.get(a).pause();
    }

    static void stop(Activity a) {
        if (at(a, Lifecycle.State.STARTED))
            screens.get(a).stop();
        // The looper runs even when nothing was stopped, so posted work is done before the caller
        // goes on.
        ShadowLooper.idleMainLooper();
    }
}

package icc;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives this installation an id of its own, stored under "device_id", off the UI thread.
 */
public class DeviceIdTask implements Runnable {
    public Activity activity;
    public SharedPreferences preferences;

    public DeviceIdTask(Activity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    public void execute() {
        // run() happens on a new thread, so execute() returns before the id is stored.
        new Thread(this).start();
    }

    @Override
    public void run() {
        // Each run stores a fresh random id, replacing any id stored before; apply() writes to
        // disk in the background.
        preferences.edit().putString("device_id", UUID.randomUUID().toString()).apply();
    }
}

package online;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The permission that connecting and saving files need. INTERNET is granted at install, so only
 * the storage permission is asked for at run time, and only before Android 10: from then on
 * (scoped storage) writing the app's files needs no permission.
 */
public class PermissionHelper {
    /**
     * Returns true when the permission is held; otherwise requests it with requestCode, and the
     * activity's onRequestPermissionsResult carries on.
     */
    public static boolean checkPermission(Activity activity, int requestCode) {
        // From Android 10 (Q) there is no check and no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        // False also while the request is pending. The caller goes on when the result with
        // requestCode arrives.
        return false;
    }
}

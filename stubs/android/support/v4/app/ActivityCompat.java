/*
 * Stand-in for the support library's ActivityCompat (android.support.v4.app), which no registry
 * serves in this form: the runtime permission calls the screens make.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Below API 23 permissions are granted at install, so no caller asks there. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No API 23 check here, unlike the support library.
        activity.requestPermissions(permissions, requestCode);
    }
}

/*
 * Stand-in for the Android support library's ActivityCompat (com.android.support:support-compat),
 * holding only what this project calls. The build targets API 23+, so the request goes straight to
 * the Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

/*
 * Stand-in for the Android support library's PermissionChecker (com.android.support:support-compat),
 * holding only what this project calls. On API 23+ the context answers the check itself.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {

    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    private PermissionChecker() {
    }

    /**
     * The library also checks app ops. This stub never returns PERMISSION_DENIED_APP_OP.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

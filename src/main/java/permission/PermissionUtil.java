/*
 * Permission helpers for an Activity. getAllPermissions reads the permissions the app's package
 * declares, getMissingPermissions keeps those that hasPermission reports as not granted, and
 * requestMissingPermissions asks the system for the remainder under the caller's request code. The
 * user's answer arrives later through the Activity's permission-result callback.
 */
package permission;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Returns null if the package lookup fails, or when the package declares no permissions.
     */
    public static String[] getAllPermissions(Activity context) {
        String[] ret = null;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                                                                                 PackageManager.GET_PERMISSIONS);

            ret = packageInfo.requestedPermissions;
        }
        catch (Exception e) {
            logError("getAllPermissions error: ", e);
        }

        return ret;
    }

    public static List<String> getMissingPermissions(Activity context) {
        List<String> missingPermissions = new ArrayList<String>();
        String[] permissions = getAllPermissions(context);

        if (permissions != null) {
            for (String permission : permissions) {
                boolean granted = hasPermission(permission, context);
                logDebug("getMissingPermissions permission = " + permission + " granted = " + granted);

                if (!granted) {
                    missingPermissions.add(permission);
                }
            }
        }

        return missingPermissions;
    }

    private static void logDebug(String msg) {
        // Each check result is logged through Logger with no debug flag of its own.
        logError(msg, null);
    }

    private static void logError(String msg, Exception e) {
        Logger.error("WtGame", "WtUtil: " + msg, e);
    }

    /**
     * Returns how many permissions were requested, and 0 means no request was made. For example,
     * with three declared and one not granted, it requests that one and returns 1.
     */
    public static int requestMissingPermissions(Activity context, int requestCode) {
        List<String> missingPermissions = getMissingPermissions(context);
        int missingCount = missingPermissions.size();

        if (missingCount > 0) {
            String[] permissions = missingPermissions.toArray(new String[missingCount]);
            ActivityCompat.requestPermissions(context, permissions, requestCode);
        }

        return missingCount;
    }

    /**
     * Before Android 6.0 permissions are granted at install time, so the result is true. For
     * targets at 6.0 or above the platform check is used; for older targets PermissionChecker is
     * used, which also takes app-op state into account.
     */
    public static boolean hasPermission(String permission, Activity context) {
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

        if (!result) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int targetSdkVersion = applicationInfo.targetSdkVersion;

            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            else {
                result = PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
            }
        }

        return result;
    }
}

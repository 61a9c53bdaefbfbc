/*
 * Reads screen facts for an Activity: the full display size, whether the window has a display
 * cutout, and the status bar height.
 */
package app.util;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowInsets;

public class ScreenUtil {

    public static Point getRealScreenSize(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        return point;
    }

    /**
     * True when the window reports a display cutout; false before the window is attached.
     */
    public static boolean hasNotch(Activity activity) {
        // getDisplayCutout exists only from Android 9 (API 28), so older systems report no notch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }

        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, which gives a height of 0.
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}

/*
 * Logging switch for the app: debug and error write to android.util.Log only while enabled is
 * true, and it starts false. Error overloads without a tag use the shared tag; an exception's
 * stack trace is printed to standard error rather than passed to Log.
 */
package app.util;

import android.util.Log;

public class Logger {
    public static boolean enabled = false;
    public static String tag = "WtGame";

    @SuppressWarnings("WeakerAccess")
    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void error(String msg) {
        error(tag, msg, null);
    }

    public static void error(String msg, Exception e) {
        error(tag, msg, e);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Exception e) {
        if (enabled) {
            Log.e(tag, msg);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void setTag(String tag) {
        Logger.tag = tag;
    }
}

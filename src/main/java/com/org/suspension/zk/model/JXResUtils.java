/*
 * Finds resource ids by name and type in the app's own package, and checks whether drawing over
 * other apps is allowed.
 */
package com.org.suspension.zk.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.pridebex.agent.sdk.MyApplication;

/**
 * 按名字查找资源id
 */
public class JXResUtils {

    private static int getResId(String name, String type) {
        // Uses the context saved by MyApplication.onCreate, so lookups need that to have run
        // first; getIdentifier gives 0 for an unknown name.
        Context context = MyApplication.context;
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(String name) {
        return getResId(name, "layout");
    }

    public static int getId(String name) {
        return getResId(name, "id");
    }

    public static int getDrawableId(String name) {
        return getResId(name, "drawable");
    }

    public static int getDimenId(String name) {
        return getResId(name, "dimen");
    }

    /**
     * 是否有悬浮窗权限
     */
    public static boolean checkFloatPermission(Context context) {
        if (context == null) {
            return false;
        }
        // Before Android 6 (API 23) the overlay permission is granted at install, so it counts as
        // held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }
}

/*
 * Holds one game Activity in a lazily created singleton; LingliuSdk.outOnCreate stores it, and
 * clear drops the whole holder, so the next getInstance starts with no Activity.
 */
package com.org.suspension.zk.model;

import android.app.Activity;

/**
 * 保存游戏的Activity，悬浮球依附于它
 */
public class JXActivityUtils {

    private static JXActivityUtils mInstance;
    private Activity mGameActivity;

    public static JXActivityUtils getInstance() {
        if (mInstance == null) {
            mInstance = new JXActivityUtils();
        }
        return mInstance;
    }

    public Activity getGameActivity() {
        return mGameActivity;
    }

    public void setGameActivity(Activity activity) {
        mGameActivity = activity;
    }

    /**
     * 清除保存的游戏Activity
     */
    public static void clear() {
        mInstance = null;
    }
}

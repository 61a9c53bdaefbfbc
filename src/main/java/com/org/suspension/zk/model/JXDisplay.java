/*
 * Static helpers that read the screen size in pixels from the resources' display metrics and turn
 * dp into pixels.
 */
package com.org.suspension.zk.model;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 屏幕尺寸和单位换算
 */
public class JXDisplay {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2Px(float dp, Context context) {
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5 =
        // 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        return new FrameLayout.LayoutParams(width, height);
    }
}

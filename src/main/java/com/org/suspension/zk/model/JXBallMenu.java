/*
 * A horizontal row of menu items whose side of the screen is set by showMenuOrientation.
 */
package com.org.suspension.zk.model;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 悬浮球菜单，展开在悬浮球的另一侧
 */
public class JXBallMenu extends LinearLayout {

    public JXBallMenu(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /**
     * @param right 悬浮球是否在右侧
     */
    public void showMenuOrientation(boolean right) {
        // FrameLayout params are used, so the menu must sit in a FrameLayout; right true pins it
        // to the right edge and false to the left, both centered vertically.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = (right ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
        setLayoutParams(params);
    }
}

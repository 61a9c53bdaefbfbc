/*
 * Keeps a view at a fixed design aspect ratio while shrinking its height to the area the soft
 * keyboard leaves visible. attach records the design size, registers a global-layout listener and
 * takes the view's FrameLayout.LayoutParams. Each layout pass then calls checkKeyboard, which
 * compares the visible display height with the root height, then resizes and recentres the view.
 * The static enabled flag switches the check off for every instance.
 */
package app.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardLayoutAdjuster {
    public static boolean enabled = true;

    private static final String TAG = "KeyBoardListener";
    private View view;
    private float designWidth = 0, designHeight = 0;
    private int lastVisibleHeight;

    private FrameLayout.LayoutParams layoutParams = null;

    private void updateLayoutWidth(int viewHeight) {
        // Width follows the new height at the design ratio, e.g. a 1080×1920 design at height 960
        // gives width 540.
        float width = viewHeight / designHeight * designWidth;
        layoutParams.width = (int) width;
        // Centres against the root view's width: with the numbers above on a 1080 px wide screen
        // the left margin is 540 - 270 = 270.
        layoutParams.leftMargin = (int) (view.getRootView().getWidth() / 2f - width / 2f);
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    private void checkKeyboard() {
        if (!enabled)
            return;

        // 当前可见的屏幕大小
        int visibleHeight = getVisibleHeight();

        // 判断前后两次高度是否相等，高度不相等
        // 才去执行重新布局(减少执行次数)
        if (visibleHeight == lastVisibleHeight)
            return;

        // 定点布局高度
        int viewHeight = view.getRootView().getHeight();
        // 遮挡高度
        int overHeight = viewHeight - visibleHeight;

        // 判断遮挡高度是否大于定点布局高度的1/4，如果大于
        // 那么就是键盘弹起了，需要布局
        if (overHeight > viewHeight / 4) {
            // With a root height of 2000 and a visible height of 1200, the covered 800 px exceed
            // 500, so the height becomes 1200; a 300 px gap stays under the quarter and keeps the
            // full height.
            layoutParams.height = viewHeight - overHeight;
        } else {
            layoutParams.height = viewHeight;
        }
        updateLayoutWidth(layoutParams.height);

        // 重新布局
        view.requestLayout();
        // 保存本次布局后的高度，下次就能判断出布局是否有变化
        lastVisibleHeight = visibleHeight;
    }

    public void attach(View view, int width, int height) {
        designWidth = width;
        designHeight = height;

        this.view = view;
        this.view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        checkKeyboard();
                    }
                }
        );

        // The cast requires the view to sit in a FrameLayout. lastVisibleHeight starts at 0, so
        // the first check with a non-zero visible height always resizes.
        layoutParams = (FrameLayout.LayoutParams) this.view.getLayoutParams();
    }
}

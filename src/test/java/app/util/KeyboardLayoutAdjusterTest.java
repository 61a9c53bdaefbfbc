package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardLayoutAdjusterTest {
    /** The bottom of the window's visible part, as a keyboard leaves it. */
    int visibleBottom;

    View view;

    /** A view on a screen of that size, attached with the design size 1080x1920; its params. */
    FrameLayout.LayoutParams attach(int width, int height) {
        Context app = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(app);
        view = new View(app) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect r) {
                // Stands in for the keyboard: the visible part runs from the top down to
                // visibleBottom.
                r.set(0, 0, width, visibleBottom);
            }
        };
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        // Laid out first so the view has its size before attach.
        root.layout(0, 0, width, height);
        // enabled is static and must be true before attach.
        KeyboardLayoutAdjuster.enabled = true;
        new KeyboardLayoutAdjuster().attach(view, 1080, 1920);
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void aKeyboardOverAQuarterOfTheHeightShrinksTheViewAtTheDesignRatio() {
        FrameLayout.LayoutParams params = attach(1080, 1920);

        visibleBottom = 1440; // covers exactly a quarter: no change
        // Fires the adjuster as a layout pass would.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1920, params.height);
        assertEquals(1080, params.width);

        // Visible 960 of 1920: height 960, width 960 * 1080 / 1920 = 540, margin (1080 - 540) / 2
        // = 270.
        visibleBottom = 960;
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(960, params.height);
        assertEquals(540, params.width);
        assertEquals(270, params.leftMargin);

        // Visible 640: width 640 * 1080 / 1920 = 360, margin (720 - 360) / 2 = 180.
        params = attach(720, 1280); // a smaller screen: centred on it
        visibleBottom = 640;
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(360, params.width);
        assertEquals(180, params.leftMargin);
    }
}

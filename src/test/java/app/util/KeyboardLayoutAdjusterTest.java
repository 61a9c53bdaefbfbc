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

    @Test
    public void aKeyboardOverAQuarterOfTheHeightShrinksTheViewAtTheDesignRatio() {
        Context app = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(app);
        View view = new View(app) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect r) {
                r.set(0, 0, 1080, visibleBottom);
            }
        };
        root.addView(view, new FrameLayout.LayoutParams(1080, 1920));
        root.layout(0, 0, 1080, 1920);
        KeyboardLayoutAdjuster.enabled = true;
        new KeyboardLayoutAdjuster().attach(view, 1080, 1920);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

        visibleBottom = 1440; // covers exactly a quarter: no change
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1920, params.height);
        assertEquals(1080, params.width);

        visibleBottom = 960;
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(960, params.height);
        assertEquals(540, params.width);
        assertEquals(270, params.leftMargin);
    }
}

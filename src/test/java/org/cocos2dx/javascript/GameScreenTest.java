/*
 * Starts the game through the launcher and checks the game screen. The web view must fill the real
 * display size, load gameUrl and expose SdkBridge.jsBridge as JsInterface. A loading overlay sits
 * on top until the page requests index.js. The gid, once set, is sent with the config request. A
 * touch plays a frame animation that ends hidden, on its last frame.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resource.ResourceHelper.IdRes;
import app.resource.ResourceHelper.StringRes;
import app.util.FrameAnimationDrawable;
import app.util.ResourceHelper.IdResources;
import crypto.xxtea.GameWebView;
import crypto.xxtea.WebBootstrap;

import org.junit.Test;

public class GameScreenTest extends GameTest {

    @Test
    public void gameViewUnderTheOverlayUntilIndexJsKeepsTheGidAndPlaysTouches() throws Exception {
        AppActivity activity = startGame();
        GameWebView view = WebBootstrap.getWebView();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        assertEquals(size.x, view.getLayoutParams().width);
        assertEquals(size.y, view.getLayoutParams().height);
        assertEquals(AppConfig.gameUrl, shadowOf(view).getLastLoadedUrl());
        JsInterface page = (JsInterface) shadowOf(view).getJavascriptInterface("JsInterface");
        assertSame(SdkBridge.jsBridge, page);

        View overlay = SdkBridge.firstView;
        ViewGroup content = (ViewGroup) view.getParent();
        assertSame(content, overlay.getParent());
        // A higher child index means the overlay is drawn above the web view.
        assertTrue(content.indexOfChild(overlay) > content.indexOfChild(view));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertEquals(View.INVISIBLE, overlay.findViewById(IdRes.progressView).getVisibility());
        assertEquals(activity.getString(StringRes.updateProgressTips),
                ((TextView) overlay.findViewById(IdRes.progressTips)).getText().toString());
        // An ordinary script leaves the overlay in place; only the index.js request removes it.
        request(server.url() + "/H5Res/web/a.js");
        assertSame(content, overlay.getParent());
        request(server.url() + "/H5Res/web/index.js");
        runUntil(() -> overlay.getParent() == null);

        runUntil(() -> SdkBridge.gid != null);
        assertEquals("gid-CM", SdkBridge.gid);
        // The config request must carry the gid received above as a query parameter.
        page.fetchConfigWithCallback("cfg");
        runUntil(() -> server.requests.stream().anyMatch(r -> r.contains("minigameparameter") && r.contains("gid=gid-CM")));

        View effect = activity.findViewById(IdResources.wtClickEffect);
        // A press at 30, 40 on the click view shows the effect, which hides again once its
        // animation ends.
        activity.findViewById(IdResources.wtClickView)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        assertEquals(View.VISIBLE, effect.getVisibility());
        assertTrue(effect.getBackground() instanceof FrameAnimationDrawable);
        runUntil(() -> effect.getVisibility() == View.INVISIBLE);
        AnimationDrawable frames = (AnimationDrawable) effect.getBackground();
        // The effect stops on its last frame rather than going back to the first.
        assertSame(frames.getFrame(frames.getNumberOfFrames() - 1), frames.getCurrent());
    }
}

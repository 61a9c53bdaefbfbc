/*
 * Tests the floating ball that opens over the game screen. Each test starts the game, opens the
 * ball and finds its logo view. It then sends touches to that logo and reads back three things:
 * the window's layout params (x, y and alpha), the logo's background resource, and which screens
 * have opened. The ball, its logo and the open time are shared by all tests. Teardown presses on
 * the logo first and then dismisses, so a pending hide step cannot run after the test.
 */
package com.org.suspension.zk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ll.xf.WebActivity;
import com.pridebex.agent.aidl.LingliuSdk;

import java.time.Duration;
import java.time.Instant;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.GameTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ball opened as MyRemoteService opens it after a login, over the game screen, which is on
 * top. Its timers run on wall time, so waits are measured with Instant (not the looper clock).
 */
public class BallTest extends GameTest {
    AppActivity game;
    Instant opened;
    JXBallView ball;
    ImageView logo;

    @Before
    public void openBall() throws Exception {
        // The ball lives in static state, so any ball left by an earlier test is dismissed first;
        // getBallView below then returns the one opened here.
        JXGameBall.dismiss();
        game = startGame();
        // Recorded just before openBall, so the six-second docking check measures from no later
        // than the real open.
        opened = Instant.now();
        JXGameBall.openBall();
        runUntil(() -> true); // runs the started service
        ball = JXGameBall.getBallView();
        logo = ball.findViewById(JXResUtils.getId("mFloatLogoImv"));
    }

    @After
    public void closeBall() {
        // Skipped when setup failed before the logo was found, or when the test has already
        // detached the ball.
        if (logo != null && ball.isAttachedToWindow()) {
            touch(MotionEvent.ACTION_DOWN, 0, 0); // cancels the view's hide timer
        }
        JXGameBall.dismiss();
    }

    @Test
    public void showsOnTheGameSpinsItsLoaderAndDocksAfterSixSeconds() throws Exception {
        assertTrue(ball.isAttachedToWindow());
        assertSame(game, ball.getContext());
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals(art("ll_logo"), art(logo));
        ImageView loader = ball.findViewById(JXResUtils.getId("mFloatLoaderImv"));
        // The loader first spins (a RotateAnimation is set) and is then hidden.
        runUntil(() -> loader.getAnimation() instanceof RotateAnimation);
        runUntil(() -> loader.getVisibility() == View.GONE);

        // Docking is seen as the window's alpha dropping to 0.5; the wall-time check after it
        // proves this took at least 6000 ms.
        runUntil(() -> params().alpha == 0.5f);
        assertTrue(Duration.between(opened, Instant.now()).toMillis() >= 6000);
        // Docked at the left edge (x 0), the logo switches to its left-side art.
        assertEquals(0, params().x);
        assertEquals(art("ll_logo_left"), art(logo));
    }

    @Test
    public void aTapOpensTheWebPageAndTheBallDocksOnlyWithTheGameOnTop() throws Exception {
        // A down and an up at the same point, with no move between them, make a tap.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        Instant tapped = Instant.now();
        runUntil(() -> device.last(WebActivity.class) != null);
        WebActivity page = device.last(WebActivity.class);
        // The activity's content view has the WebView as its first child.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LingliuSdk.accountServer, shadowOf(web).getLastLoadedUrl());

        // Waits 7000 ms of wall time, with a 60000 ms cap; the ball stays fully opaque while the
        // web page is in front.
        device.runUntil(() -> Duration.between(tapped, Instant.now()).toMillis() > 7000, 60000);
        assertEquals(1f, params().alpha, 0);
        // Only once the game is back on top does the ball dim and dock.
        device.onTop(game.getComponentName()); // the player goes back to the game
        runUntil(() -> params().alpha == 0.5f);
    }

    @Test
    public void aDragMovesTheBallAndOnReleaseDocksItAtTheNearerSide() throws Exception {
        drag(20, 20); // stays under the finger, so the click fires: the drag must not open the page
        // Released at x 20, nearer the left edge, so the window snaps back to x 0.
        assertEquals(0, params().x);
        int width = ball.mScreenWidth;
        // For example, with a 1080 px screen the ball is dragged to x 810, which is past the
        // middle, so on release it docks at x 1080.
        drag(width * 3 / 4, 100);
        assertEquals(width, params().x);

        runUntil(() -> params().alpha == 0.5f);
        assertEquals(art("ll_logo_right"), art(logo));
        // Neither drag counted as a tap, so no web page was opened.
        assertNull(device.last(WebActivity.class));
    }

    @Test
    public void aSlowDragAlongOneSideMovesTheBallAndOpensNothing() throws Exception {
        // Pressing 10 px below the window's top edge keeps the touch on the logo.
        int y = params().y + 10;
        touch(MotionEvent.ACTION_DOWN, 10, y);
        for (int x = 12; x <= 60; x += 2) { // the window follows the finger, 2 px at a time
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        // The press was 10 px inside the window, so a finger at x 60 puts the window at x 50.
        assertEquals(50, params().x);
        touch(MotionEvent.ACTION_UP, 60, y);
        // The condition is never true, so this runs 200 ms of pending work before checking that
        // nothing was opened.
        device.runUntil(() -> false, 200);
        assertNull(device.last(WebActivity.class));
    }

    @Test
    public void closeAndShowHideTheBallAndDismissStopsItsService() throws Exception {
        JXGameBall.closeWindow();
        assertEquals(View.GONE, ball.getVisibility());
        JXGameBall.showWindow();
        assertEquals(View.VISIBLE, ball.getVisibility());
        JXGameBall.dismiss(); // as the game's onDestroy does
        assertEquals(View.GONE, ball.getVisibility());
        // Dismissing also stops the JXGameBall service; the window is detached later, which is why
        // the last line waits for it.
        assertEquals(JXGameBall.class.getName(), shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
        runUntil(() -> !ball.isAttachedToWindow());
    }

    void drag(int x, int y) {
        // Presses 10 px inside the window's current corner and moves the finger to the target plus
        // 10. The window's corner must then sit exactly at x, y before release; the release may
        // dock it afterwards.
        touch(MotionEvent.ACTION_DOWN, params().x + 10, params().y + 10);
        touch(MotionEvent.ACTION_MOVE, x + 10, y + 10);
        assertEquals(x, params().x);
        assertEquals(y, params().y);
        touch(MotionEvent.ACTION_UP, x + 10, y + 10);
    }

    /** A touch at x, y on the screen, which the view sees relative to where its window is. */
    void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // Turns screen coordinates into view coordinates. For example, with the window at x 50, a
        // touch at screen x 60 reaches the view at x 10.
        event.offsetLocation(-params().x, -params().y);
        logo.dispatchTouchEvent(event);
    }

    WindowManager.LayoutParams params() {
        // The ball is a window of its own, so its params are WindowManager.LayoutParams, which
        // carry position and alpha.
        return (WindowManager.LayoutParams) ball.getLayoutParams();
    }

    static int art(String name) {
        return JXResUtils.getDrawableId(name);
    }

    static int art(View view) {
        // The resource id Robolectric recorded when the background drawable was built; comparing
        // it with art(name) checks which picture is shown.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}

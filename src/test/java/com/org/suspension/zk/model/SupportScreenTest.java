/*
 * Opens KefuActivity on a fresh Robolectric device for each test and finds its grid. It checks
 * each cell's text and background, clicks cells and buttons, and calls the SDK pay entry. Opened
 * screens are found by polling device.last for up to five seconds. Drawables are compared by the
 * resource id they were built from, and must also have a positive size.
 */
package com.org.suspension.zk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ll.xf.WebActivity;
import com.pridebex.agent.othersdk.UCSDK610;
import com.pridebex.agent.sdk.ChargeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/** The support screen and the SDK pages it and the pay path open. */
@RunWith(RobolectricTestRunner.class)
public class SupportScreenTest {
    final Device device = new Device();
    KefuActivity kefu;
    GridView grid;

    @Before
    public void openSupportScreen() {
        kefu = device.launch(KefuActivity.class);
        grid = kefu.findViewById(JXResUtils.getId("lay_kefu_gv"));
    }

    @Test
    public void showsTwoCellsWithTheTextAndArtOfItsList() {
        // One child view for each entry in the list.
        assertEquals(2, grid.getChildCount());
        cell(0, "VIP客服", "ll_kefu_wxbg");
        cell(1, "客服", "ll_kefu_qqbg");
    }

    @Test
    public void theCellsOpenTheWeChatAndQqScreens() throws Exception {
        // The arguments are the clicked view, its position and its row id.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        showsArt(opened(WXewmActivity.class), "ll_kefu_wx_qr");
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        showsArt(opened(QActivity.class), "ll_kefu_qq_qr");
    }

    @Test
    public void chargeOpensTheWebPageAndCancelClosesTheScreen() throws Exception {
        // The charge button opens the web page; the cancel button finishes the activity.
        kefu.findViewById(JXResUtils.getId("lay_charge")).performClick();
        opened(WebActivity.class);
        kefu.findViewById(JXResUtils.getId("lay_kefu_cancle")).performClick();
        assertTrue(kefu.isFinishing());
    }

    @Test
    public void theChargePageShowsTheOrderPaySendsIt() throws Exception {
        Intent order = new Intent().putExtra("account", "6").putExtra("desc", "60 gems");
        // Pays with the order intent; its desc and account extras should show up as the first two
        // labels on the charge page.
        UCSDK610.paySDK(kefu, order, "R1", "", "a1", "0", "");
        ViewGroup page = (ViewGroup) content(opened(ChargeActivity.class));
        assertEquals("60 gems", ((TextView) page.getChildAt(0)).getText().toString());
        assertEquals("6", ((TextView) page.getChildAt(1)).getText().toString());
    }

    void cell(int position, String text, String art) {
        TextView cell = (TextView) grid.getChildAt(position);
        assertEquals(text, cell.getText().toString());
        shows(cell.getBackground(), art);
    }

    void showsArt(Activity screen, String art) {
        shows(((ImageView) content(screen)).getDrawable(), art);
    }

    static void shows(Drawable drawable, String art) {
        assertEquals(JXResUtils.getDrawableId(art), shadowOf(drawable).getCreatedFromResId());
        // A positive size shows that the drawable holds a real image, not an empty placeholder.
        assertTrue(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0);
    }

    <T extends Activity> T opened(Class<T> cls) throws Exception {
        // runUntil returns false on timeout, so a screen that never opens fails here after 5000 ms
        // instead of yielding null.
        assertTrue(device.runUntil(() -> device.last(cls) != null, 5000));
        return device.last(cls);
    }

    static Object content(Activity screen) {
        // The first child of the content frame is the view the activity set as its content.
        return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }
}

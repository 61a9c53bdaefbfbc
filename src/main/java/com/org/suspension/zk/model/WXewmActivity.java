/*
 * Fills this Activity with one ImageView whose drawable is found by name through JXResUtils.
 */
package com.org.suspension.zk.model;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * 微信客服二维码
 */
public class WXewmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView qrView = new ImageView(this);
        qrView.setImageResource(JXResUtils.getDrawableId("ll_kefu_wx_qr"));
        setContentView(qrView);
    }
}

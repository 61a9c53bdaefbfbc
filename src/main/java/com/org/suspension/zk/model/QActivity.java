/*
 * Shows a single drawable, found by name through JXResUtils, as the whole screen of this Activity.
 */
package com.org.suspension.zk.model;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * QQ客服二维码
 */
public class QActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView qrView = new ImageView(this);
        qrView.setImageResource(JXResUtils.getDrawableId("ll_kefu_qq_qr"));
        setContentView(qrView);
    }
}

/*
 * Shows the sdk account server's page full-screen in a WebView with JavaScript on, and releases
 * the WebView when the Activity is destroyed.
 */
package com.ll.xf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridebex.agent.aidl.LingliuSdk;

/**
 * 悬浮球和客服界面打开的网页：sdk账号服务器地址
 */
public class WebActivity extends Activity {

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页面内打开
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        mWebView.loadUrl(LingliuSdk.accountServer);
    }

    @Override
    protected void onDestroy() {
        // destroy runs before super.onDestroy, so the WebView's resources are freed while the
        // Activity is still alive.
        mWebView.destroy();
        super.onDestroy();
    }
}

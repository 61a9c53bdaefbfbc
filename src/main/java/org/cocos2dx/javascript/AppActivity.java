/*
 * Game screen Activity with no logic of its own: for every lifecycle, result, permission, state,
 * focus and configuration callback it first runs the Activity's own handling and then passes the
 * same arguments to SdkBridge together with itself. Back presses skip the Activity's handling
 * entirely.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The game screen: every callback is handed to SdkBridge.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is passed on, so SdkBridge can tell a recreated Activity (non-null)
        // from a fresh start (null).
        SdkBridge.init(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SdkBridge.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SdkBridge.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkBridge.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkBridge.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SdkBridge.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SdkBridge.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SdkBridge.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkBridge.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for every request code are forwarded, so SdkBridge has to tell its own requests
        // apart by requestCode.
        SdkBridge.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SdkBridge.onSaveInstanceState(this, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SdkBridge.onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SdkBridge.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This runs only for changes the manifest lists in configChanges; any other change
        // recreates the Activity and goes through onCreate again.
        super.onConfigurationChanged(newConfig);
        SdkBridge.onConfigurationChanged(this, newConfig);
    }

    /**
     * super.onBackPressed is never called, so the back key doesn't finish the Activity on its own.
     */
    @Override
    public void onBackPressed() {
        // 退出由 SDK 或确认框决定
        SdkBridge.onBackPressed();
    }
}

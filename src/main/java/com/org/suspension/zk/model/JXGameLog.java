/*
 * Writes error messages to the Android log under one fixed tag.
 */
package com.org.suspension.zk.model;

import android.util.Log;

/**
 * 悬浮球日志
 */
public class JXGameLog {

    private static final String TAG = "JXGameLog";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

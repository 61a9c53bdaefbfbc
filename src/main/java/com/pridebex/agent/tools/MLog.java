/*
 * Writes info-level log lines only while the static debug switch is on, and drops them otherwise.
 */
package com.pridebex.agent.tools;

import android.util.Log;

/**
 * sdk日志，由LingliuSdk.setDebug开关
 */
public class MLog
{
	public static boolean debug = false;

	public static void a(String tag, String msg)
	{
		if (debug)
		{
			Log.i(tag, msg);
		}
	}
}

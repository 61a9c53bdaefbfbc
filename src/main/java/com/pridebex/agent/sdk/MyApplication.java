/*
 * Stores the application context in a static field when the app starts, for JXResUtils' resource
 * lookups.
 */
package com.pridebex.agent.sdk;

import android.app.Application;
import android.content.Context;

/**
 * sdk的Application，保存全局Context
 */
public class MyApplication extends Application
{
	public static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
	}
}

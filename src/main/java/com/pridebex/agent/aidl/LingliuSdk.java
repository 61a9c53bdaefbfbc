/*
 * Forwards the game's sdk calls to UCSDK610 and keeps state that outlives one Activity: in static
 * fields the game's SdkCallBack and the account id from the last successful account check, and in
 * the single instance the app id from init. MyRemoteService reads the callback and sets the
 * account id, and pay sends that id on. getInstance must come before init, because init writes
 * through the stored Activity, and callBack should be set before init so that initback reaches the
 * game.
 */
package com.pridebex.agent.aidl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.org.suspension.zk.model.JXActivityUtils;
import com.org.suspension.zk.model.JXGameBall;
import com.pridebex.agent.othersdk.ExitCallBack;
import com.pridebex.agent.othersdk.UCSDK610;
import com.pridebex.agent.tools.MLog;

/**
 * 游戏调用sdk的入口，把每个调用交给渠道sdk（UCSDK610）
 */
public class LingliuSdk
{
	/**
	 * sdk账号服务器地址，以"?"结尾，UCSDK610在后面拼接参数
	 */
	public static String accountServer = "https://sdk.example/api/?";

	private static LingliuSdk mInstance;
	private static SdkCallBack mCallBack;
	/**
	 * 最近一次账号校验得到的账号id，由MyRemoteService记录
	 */
	private static String mAccountId = "";
	private Activity mAct;
	private String mGameId = "";

	private LingliuSdk()
	{
	}

	public static LingliuSdk getInstance(Activity act)
	{
		if (mInstance == null)
		{
			mInstance = new LingliuSdk();
		}
		// Each call replaces the stored Activity, so init uses whichever Activity last called
		// getInstance.
		mInstance.mAct = act;
		return mInstance;
	}

	static SdkCallBack getCallBack()
	{
		return mCallBack;
	}

	static void setAccountId(String accountId)
	{
		mAccountId = accountId;
	}

	public void setDebug(boolean debug)
	{
		MLog.debug = debug;
	}

	public void callBack(SdkCallBack callBack, String appKey)
	{
		mCallBack = callBack;
	}

	public void outInitLaunch(Activity act, boolean isLandscape, CallBackListener listener)
	{
		UCSDK610.InitLaunch(act, isLandscape, listener);
	}

	public void init(String appId, String productCode, String appKey, String sdkKey)
	{
		mGameId = appId;
		// The account server address is saved under "accountserver" in the private "user_info"
		// preferences; apply writes it in the background.
		mAct.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("accountserver", accountServer).apply();
		MLog.a("LingliuSdk", "init accountserver=" + accountServer);
		if (mCallBack != null)
		{
			mCallBack.initback("0");
		}
	}

	public void outOnCreate(Activity act)
	{
		// The game Activity is saved first, so the floating ball opened after login has a screen
		// to attach to.
		JXActivityUtils.getInstance().setGameActivity(act);
		UCSDK610.initSDK(act);
	}

	public void login(Activity act, String type, String appKey)
	{
		Intent intent = new Intent();
		intent.putExtra("callBackData", type);
		UCSDK610.loginSDK(act, intent);
	}

	public void outLogout(Activity act)
	{
		if (mCallBack != null)
		{
			// Reports a logout straight to the game with code "2", as SdkCallBack defines it,
			// without asking the channel.
			mCallBack.loginback("0", "0", "2", "");
		}
	}

	/**
	 * cpid取appKey，gameid取init的appId；productDesc（服务器下单返回的param）作为签名交给渠道
	 */
	public void pay(Activity act, String orderId, String url, String price, String productName, String productDesc, String appKey)
	{
		Intent intent = new Intent();
		// "account" carries the price and "desc" the product name; ChargeActivity and
		// MyRemoteService's sec_confirmation branch read these same keys.
		intent.putExtra("account", price);
		intent.putExtra("desc", productName);
		intent.putExtra("cpid", appKey);
		intent.putExtra("gameid", mGameId);
		intent.putExtra("callBackData", "pay");
		intent.putExtra("merchantsOrder", orderId);
		UCSDK610.paySDK(act, intent, orderId, url, mAccountId, "1", productDesc);
	}

	public void outInGame(String data)
	{
		UCSDK610.submitData(data);
	}

	public void outQuitCallBack(Activity act, ExitCallBack callBack)
	{
		UCSDK610.doSdkQuit(act, callBack);
	}

	public void outQuit(Activity act)
	{
		UCSDK610.exit(act);
	}

	public void outOnStart(Activity act)
	{
		UCSDK610.onStart(act);
	}

	public void outRestart(Activity act)
	{
		UCSDK610.onRestart(act);
	}

	public void outOnPause(Activity act)
	{
		UCSDK610.onPause(act);
	}

	public void outOnResume(Activity act)
	{
		UCSDK610.onResume(act);
	}

	public void outOnStop(Activity act)
	{
		UCSDK610.onStop(act);
	}

	public void outDestroy(Activity act)
	{
		// The floating ball is removed before the channel sdk is destroyed.
		JXGameBall.dismiss();
		UCSDK610.onDestroy(act);
	}

	public void outActivityResult(Activity act, int requestCode, int resultCode, Intent data)
	{
		UCSDK610.onActivityResult(act, requestCode, resultCode, data);
	}

	public void outNewIntent(Activity act, Intent intent)
	{
		UCSDK610.onNewIntent(act, intent);
	}
}

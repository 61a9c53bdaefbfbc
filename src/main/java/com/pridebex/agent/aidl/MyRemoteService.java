/*
 * Started by intents whose "flag" extra names a result: login, pay and confirmation results go
 * straight to the game's SdkCallBack, while "gamelogin" first checks the session with the account
 * server over HTTP. That check answers later, so its result is posted to the main thread, and the
 * service stops itself only after delivering it.
 */
package com.pridebex.agent.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.http.HttpUtil;

import com.org.suspension.zk.model.JXGameBall;
import com.pridebex.agent.tools.MLog;

import org.json.JSONObject;

/**
 * 接收UCSDK610发来的结果（extra "flag"），回调给游戏
 * <p>
 * 账号校验的回应：成功 {"code":0,"data":{"token":"..","accountid":".."}}，失败 {"code":1,"msg":".."}
 */
public class MyRemoteService extends Service
{
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		Bundle bundle = intent == null ? null : intent.getExtras();
		String flag = bundle == null ? null : bundle.getString("flag");
		MLog.a("MyRemoteService", "onStartCommand flag=" + flag);
		SdkCallBack callBack = LingliuSdk.getCallBack();
		// This branch runs before the callback check, so the session is verified, the account id
		// saved and the ball opened even when no callback is set.
		if ("gamelogin".equals(flag))
		{
			checkAccount(bundle.getString("server"), bundle.getString("sessionid"), startId);
			return START_NOT_STICKY;
		}
		if (callBack != null)
		{
			if ("login".equals(flag))
			{
				callBack.loginback(bundle.getString("sessionid"), bundle.getString("accountid"), bundle.getString("status"), "");
			}
			else if ("pay".equals(flag))
			{
				callBack.payback(bundle.getString("msg"), bundle.getString("status"), bundle.getString("customorderid"),
						bundle.getString("chargetype"), bundle.getString("sum"), "");
			}
			else if ("sec_confirmation".equals(flag))
			{
				callBack.payback(bundle.getString("desc"), "0", bundle.getString("merchantsOrder"), "pay", bundle.getString("account"), "");
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * 向账号服务器校验渠道的session，成功后打开悬浮球
	 */
	private void checkAccount(String server, String sessionid, final int startId)
	{
		String url = HttpUtil.addParam(server, "sessionid", sessionid);
		MLog.a("MyRemoteService", "checkAccount url=" + url);
		HttpUtil.getJson(url, json -> {
			String code = "1";
			String token = "";
			String accountid = "";
			String msg = "account check failed";
			if (json != null)
			{
				// Success needs code 0 and a data object; code 0 without data stays a failure with
				// the default message, and so does a null answer.
				if (json.optInt("code", 1) == 0)
				{
					JSONObject data = json.optJSONObject("data");
					if (data != null)
					{
						code = "0";
						msg = "";
						token = data.optString("token");
						accountid = data.optString("accountid");
					}
				}
				else
				{
					msg = json.optString("msg", msg);
				}
			}
			// The locals above are reassigned, so final copies are needed for the lambda to
			// capture them.
			final String fCode = code;
			final String fToken = token;
			final String fAccountid = accountid;
			final String fMsg = msg;
			// 回调到主线程
			mMainHandler.post(() -> {
				SdkCallBack callBack = LingliuSdk.getCallBack();
				if ("0".equals(fCode))
				{
					LingliuSdk.setAccountId(fAccountid);
					JXGameBall.openBall();
				}
				if (callBack != null)
				{
					callBack.loginback(fToken, fAccountid, fCode, fMsg);
				}
				// stopSelf(startId) stops the service only if no newer start has arrived since.
				stopSelf(startId);
			});
		});
	}
}

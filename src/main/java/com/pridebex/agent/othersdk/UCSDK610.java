/*
 * Connects a game's host activity to the channel's UCGameSdk. InitLaunch registers one static
 * event receiver and starts SDK init. loginSDK, paySDK and exit store the current activity and
 * intent in static fields before they call the SDK. The receiver's @Subscribe handlers later read
 * those fields, reuse the stored intent's extras, add a "flag" and result data, and start
 * MyRemoteService with it, so login, pay and exit results go to that service. submitData caches
 * role fields that paySDK later puts into each order.
 */
package com.pridebex.agent.othersdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.tornevia.sdk.shell.even.SDKEventReceiver;
import cn.tornevia.sdk.shell.even.Subscribe;
import cn.tornevia.sdk.shell.exception.AliLackActivityException;
import cn.tornevia.sdk.shell.exception.AliNotInitException;
import cn.tornevia.sdk.shell.open.OrderInfo;
import cn.tornevia.sdk.shell.open.ParamInfo;
import cn.tornevia.sdk.shell.open.UCOrientation;
import cn.tornevia.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.pridebex.agent.aidl.CallBackListener;
import com.pridebex.agent.aidl.MyRemoteService;
import com.pridebex.agent.sdk.ChargeActivity;
import com.pridebex.agent.sdk.MyApplication;
import com.pridebex.agent.tools.MLog;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UC渠道sdk的接入
 */
public class UCSDK610
{

	/**
	 * Listener set by InitLaunch; the init handlers report code 0 on success and 1 on failure.
	 */
	private static CallBackListener mCallback;
	private static Activity mAct;
	/**
	 * Intent from the latest loginSDK or paySDK call. Its extras are the base bundle that the
	 * login, logout and pay handlers forward to MyRemoteService, so those handlers rely on one of
	 * these calls having run.
	 */
	private static Intent mIntent;
	/**
	 * Set when the SDK reports that an order was created, and cleared when the pay screen closes,
	 * so onPayUserExit can tell a close after ordering from a close without an order.
	 */
	private static boolean isCreateOrder = false;
	/**
	 * 游戏在uc开放平台申请的gameID
	 */
	private static String gameId ="1336496";
	private static SDKEventReceiver receiver = new SDKEventReceiver()
	{

		/**
		 * 调用SDk Init接口后，初始化成功会走该回调
		 */
		@Subscribe(event = 1)
		private void onInitSucc()
		{
			mCallback.callback(0, true);
		}

		/**
		 * 调用SDk Init接口后，初始化失败会走该回调
		 * @param msg
		 */
		@Subscribe(event = 2)
		private void onInitFailed(String msg)
		{
			MLog.a("UCSDK", "onInitFailed----" + msg);
			mCallback.callback(1, true);
		}

		/**
		 * 调用SDk Login接口后，登录成功会走该回调
		 * @param sessionId
		 */
		@Subscribe(event = 4)
		private void onLoginSucc(String sessionId)
		{
			mIntent.setClass(mAct, MyRemoteService.class);
			// callBackData is read before the flag and session are added and is written back
			// unchanged, so it stays in the forwarded extras.
			String callBackData = mIntent.getExtras().getString("callBackData");
			Bundle bundle = mIntent.getExtras();
			
			bundle.putString("flag", "gamelogin");
			bundle.putString("sessionid", sessionId);
			bundle.putString("callBackData", callBackData);
			// The validation URL is the saved "accountserver" preference with
			// "gameparam=othersdkloginvalid" appended; if no server was saved, the URL is only
			// that query text.
			bundle.putString("server",MyApplication.context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("accountserver", "")+"gameparam=othersdkloginvalid");
			mIntent.putExtras(bundle);
			mAct.startService(mIntent);
		}

		/**
		 * 调用SDK Login接口后，登录失败会走该回调
		 * @param msg
		 */
		@Subscribe(event = 5)
		private void onLoginFailed(String msg)
		{
			MLog.a("UCSDK610", "onLoginFailed----" + msg);
			mIntent.setClass(mAct, MyRemoteService.class);
			Bundle bundle = mIntent.getExtras();
			
			// A login failure is forwarded as a "login" result with zero session and account ids
			// and status "1"; logout success below uses the same shape with status "2".
			bundle.putString("flag", "login");
			bundle.putString("sessionid", "0");
			bundle.putString("accountid", "0");
			bundle.putString("status", "1");
			String callBackData = mIntent.getExtras().getString("callBackData");
			bundle.putString("custominfo", callBackData);
			mIntent.putExtras(bundle);
			mAct.startService(mIntent);
		}

		/**
		 * 调用SDk Logout接口后，注销成功会走该回调
		 */
		@Subscribe(event = 13)
		private void onLogoutSucc()
		{
			mIntent.setClass(mAct, MyRemoteService.class);
			Bundle bundle = mIntent.getExtras();
			
			bundle.putString("flag", "login");
			bundle.putString("sessionid", "0");
			bundle.putString("accountid", "0");
			bundle.putString("status", "2");
			String callBackData = mIntent.getExtras().getString("callBackData");
			bundle.putString("custominfo", callBackData);
			mIntent.putExtras(bundle);
			mAct.startService(mIntent);
		}

		/**
		 * 调用SDk Logout接口后，注销失败会走该回调
		 */
		@Subscribe(event = 14)
		private void onLogoutFailed()
		{
		}

		/**
		 * 调用SDK Exit接口后，确认退出会走该回调，游戏在此结束进程
		 * @param msg
		 */
		@Subscribe(event = 15)
		private void onExit(String msg)
		{
			// The receiver is unregistered before the activity is finished and the process is
			// killed, because nothing runs after killProcess.
			onDestroy(mAct);
			mAct.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}

		/**
		 * 调用SDK Exit接口后，取消退出会走该回调
		 */
		@Subscribe(event = 16)
		private void onExitCanceled(String msg)
		{
		}

		/**
		 * 调用SDK Pay接口后，充值界面关闭时会走该回调通知游戏
		 * @param orderInfo
		 */
		@Subscribe(event = 8)
		private void onPayUserExit(OrderInfo orderInfo)
		{
			MLog.a("UCSDK610", "payWayName--" + orderInfo.getPayWay());
			Bundle bundle = mIntent.getExtras();
			mIntent.setClass(mAct, MyRemoteService.class);
			// If an order was created, closing the pay screen asks the service for a
			// "sec_confirmation" check using the stored extras.
			if (isCreateOrder)
			{
				isCreateOrder = false;
				bundle.putString("flag", "sec_confirmation");
				mIntent.putExtras(bundle);
				mAct.startService(mIntent);
			}
			else
			{
				// Without an order, a new bundle reports the pay with status "1", built from the
				// stored desc, account, callBackData and merchantsOrder extras.
				Bundle payBundle = new Bundle();
				payBundle.putString("flag", "pay");
				payBundle.putString("msg", bundle.getString("desc"));
				payBundle.putString("sum", bundle.getString("account"));
				payBundle.putString("chargetype", "pay");
				payBundle.putString("custominfo", bundle.getString("callBackData"));
				payBundle.putString("customorderid", bundle.getString("merchantsOrder"));
				payBundle.putString("status", "1");
				mIntent.putExtras(payBundle);
				mAct.startService(mIntent);
			}

		}

		/**
		 * 调用SDK Pay接口后，下单成功会走该回调通知游戏
		 * @param orderInfo
		 */
		@Subscribe(event = 7)
		private void onCreateOrderSucc(OrderInfo orderInfo)
		{
			MLog.a("UCSDK610", "-----onCreateOrderSucc-----");
			isCreateOrder = true;
		}
	};
	/**
	 * Role data cached by submitData and sent with each order in paySDK; these are empty strings
	 * and level 1 until submitData parses a role.
	 */
	private static String roleid = "";
	private static String rolename = "";
	private static String serverid = "";
	private static long rolelevel = 1L;
	public static void InitLaunch(Activity act,boolean isLandscape,CallBackListener callback)
	{
		mCallback =callback;
		ParamInfo gameParamInfo = new ParamInfo();
		
		// gameId must parse as an int, otherwise NumberFormatException ends InitLaunch before the
		// receiver is registered.
		gameParamInfo.setGameId(Integer.parseInt(gameId));
		if (isLandscape) {
			gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
		} else {
			gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
		}
		SDKParams sdkParams = new SDKParams();
		sdkParams.put("gameParams", gameParamInfo);
		sdkParams.put("debugMode", false);
		// The receiver is registered before initSdk so that the init success or failure event has
		// a handler.
		UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
		try
		{
			UCGameSdk.defaultSdk().initSdk(act, sdkParams);
		}
		catch (AliLackActivityException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Works the same as exit: the result arrives at the receiver's onExit or onExitCanceled
	 * handler, not through callback.
	 */
	public static void doSdkQuit(Activity act,ExitCallBack callback)
	{
		mAct=act;
		try
		{
			// mAct is stored first because onExit finishes that activity.
			UCGameSdk.defaultSdk().exit(act, null);
		}
		catch (AliLackActivityException e)
		{
			e.printStackTrace();
		}
		catch (AliNotInitException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void exit(Activity act)
	{
		mAct  =act;
		try
		{
			UCGameSdk.defaultSdk().exit(act, null);
		}
		catch (AliLackActivityException e)
		{
			e.printStackTrace();
		}
		catch (AliNotInitException e)
		{
			e.printStackTrace();
		}
	}
	public static String getRoleid()
	{
		return roleid;
	}
	public static long getRolelevel()
	{
		return rolelevel;
	}
	public static String getRolename()
	{
		return rolename;
	}
	
	public static void initSDK(Activity act)
	{
		// An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a repeated launch. The activity
		// is finished, and mRepeatCreate makes the lifecycle hooks below only log and stops
		// onDestroy from unregistering the receiver.
		if ((act.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
		{
			Log.i("UCSDK", "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
			mRepeatCreate = true;
			act.finish();
		}
	}
	
	/**
	 * This field is static, so once set it stays true for the rest of the process.
	 */
	public static  boolean mRepeatCreate = false;
	/**
	 * Stores the activity and intent that the login handlers reuse; the intent's extras must
	 * already hold callBackData.
	 */
	public static void loginSDK(Activity act,Intent it)
	{
		mAct  = act;
		mIntent =it;
		
		try
		{
			UCGameSdk.defaultSdk().login(act, null);
		}
		catch (AliLackActivityException e)
		{
			e.printStackTrace();
		}
		catch (AliNotInitException e)
		{
			e.printStackTrace();
		}
	}
	public static void onActivityResult(Activity act,int requestCode,int resultCode, Intent data)
	{
		if (mRepeatCreate)
		{
			Log.i("UCSDK", "onActivityResult is repeat activity!");
		}
	}
	
	public static void onDestroy(Activity act)
	{
		if (mRepeatCreate)
		{
			Log.i("UCSDK", "onDestroy is repeat activity!");
		}
		else
		{
			mAct = act;
			UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
		}
	}
	
	public static void onNewIntent(Activity act,Intent it)
	{
		if (mRepeatCreate)
		{
			Log.i("UCSDK", "onNewIntent is repeat activity!");
		}
	}
	
	public static void onPause(Activity act)
	{
		if (mRepeatCreate)
		{
			Log.i("UCSDK", "AppActivity:onPause is repeat activity!");
		}
	}
	
	public static void onRestart(Activity act)
	{
		if (mRepeatCreate)
		{
			Log.i("UCSDK", "onRestart is repeat activity!");
		}
	}
	
	public static void onResume(Activity act)
	{
		if (mRepeatCreate)
		{
			Log.i("onResume", "is repeat activity!");
		}
	}
	
	public static void onStart(Activity act)
	{
		if (mRepeatCreate)
		{
			Log.i("UCSDK", "onStart is repeat activity!");
		}
	}
	
	public static void onStop(Activity act)
	{
		if (mRepeatCreate)
		{
			Log.i("UCSDK", "onStop is repeat activity!");
		}
	}
	/**
	 * A payconfid of "0" skips the SDK and opens ChargeActivity with the same intent; any other
	 * value builds a signed SDK order.
	 */
	public static void paySDK(Activity act,Intent it,String requestcode,String suburl,String accountid,String payconfid,String message)
	{
		if("0".equals(payconfid))
		{
			it.setClass(act, ChargeActivity.class);
			act.startActivity(it);
		}
		else
		{
			mAct=act;
			mIntent=it;
			Bundle bundle = it.getExtras();
			// The pattern "###.00" keeps two decimals: an "account" of "6" gives "6.00" and "12.5"
			// gives "12.50", while a value below 1 such as "0.5" gives ".50".
			DecimalFormat decimalFormat = new DecimalFormat("###.00");
			String sum = decimalFormat.format(Float.parseFloat(bundle.getString("account")));
			
			// callbackInfo joins requestcode, "@", then cpid and gameid with no separator; for
			// example "R1", "7" and "9" give "R1@79".
			String custominfo = requestcode +"@"+bundle.getString("cpid")+bundle.getString("gameid");
			
			Map<String, Object> orderInfo = new HashMap<String, Object>();
			orderInfo.put("callbackInfo", custominfo);
			orderInfo.put("serverId", "0");
			orderInfo.put("roleId", roleid);
			orderInfo.put("roleName", rolename);
			orderInfo.put("grade", rolelevel +"");
			orderInfo.put("notifyUrl", suburl);
			orderInfo.put("amount", sum);
			orderInfo.put("cpOrderId", requestcode);
			orderInfo.put("accountId", accountid);
			orderInfo.put("signType", "MD5");
			
			SDKParams sdkParams = new SDKParams();
			sdkParams.putAll(orderInfo);
			// The sign is added after the order fields and is passed in as message; it is not
			// computed here.
			sdkParams.put("sign", message);
		
			try {
				// Any exception from pay is only printed, so the caller gets no result from a
				// failed request.
				UCGameSdk.defaultSdk().pay(act, sdkParams);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Parses a JSON role report and updates the cached role fields. It submits them to the SDK
	 * only when sceneValue is "0", "1" or "2", or when sceneValue was never read.
	 */
	public static void submitData(String message)
	{
		SDKParams data;
		String sceneValue = null;
	
		System.out.println("-----------submitData-----------begin--------------");
		long roleCTime = -1;
		data =null;
		try
		{
			JSONObject jsonData = new JSONObject(message);
			// The cached fields are overwritten one at a time, so if a later key is missing, the
			// earlier fields are still updated and data stays null.
			roleid=jsonData.getString("playerId");
			serverid =jsonData.getString("serverId");
			String	servername  =jsonData.getString("serverName");
			
			rolename  =jsonData.getString("playerName");
			rolelevel  =Long.parseLong(jsonData.getString("playerLevel"));
			data = new SDKParams();
			data.put("roleId", roleid);
			data.put("roleName", rolename);
			data.put("roleLevel",rolelevel);
			data.put("zoneId",serverid);
			data.put("zoneName",servername);
			
			// roleCTime is optional; a missing or non-numeric value leaves it at -1, and the
			// submit still happens.
			try
			{
				roleCTime = Long.parseLong(jsonData.getString("roleCTime"));
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// If sceneValue is missing, the exception comes after data is built and leaves
			// sceneValue null, which the check below accepts for submitting.
			sceneValue = jsonData.getString("sceneValue");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// data stays null when the role fields could not be read
		if(data != null && (sceneValue == null || "0".equals(sceneValue) || "1".equals(sceneValue) || "2".equals(sceneValue)))
		{		
			
			// roleCTime is added here, after its parse, so it holds -1 when the key was absent.
			data.put("roleCTime", roleCTime);
			try
			{
				UCGameSdk.defaultSdk().submitRoleData(mAct, data);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (AliNotInitException e)
			{
				e.printStackTrace();
			}
			catch (AliLackActivityException e)
			{
				e.printStackTrace();
			}
			System.out.println("-----------submitData-----------end--------------");
		}	
	
	}

}

/*
 * Stand-in for the channel SDK's entry point (sign-in, billing, role reports). There is no channel
 * server behind it: each call checks its input and answers with the event the game waits for. Events
 * are posted to the main looper and reach every registered receiver's @Subscribe(event = N) method
 * after the call has returned, as with the real SDK.
 *
 * Events: 1 init done, 2 init failed (message), 4 login done (session id), 7 order created
 * (OrderInfo), 8 pay screen closed (OrderInfo), 15 exit confirmed (message), 16 exit cancelled
 * (message).
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.tornevia.sdk.shell.even.SDKEventReceiver;
import cn.tornevia.sdk.shell.even.Subscribe;
import cn.tornevia.sdk.shell.exception.AliLackActivityException;
import cn.tornevia.sdk.shell.exception.AliNotInitException;
import cn.tornevia.sdk.shell.open.OrderInfo;
import cn.tornevia.sdk.shell.open.ParamInfo;
import cn.tornevia.sdk.shell.param.SDKParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk
{
	private static final UCGameSdk INSTANCE = new UCGameSdk();

	/** The pay way reported for a finished payment; 0 means the screen was closed unpaid. */
	private static final int PAY_WAY_PAID = 1;

	private static final String[] ROLE_FIELDS = {"roleId", "roleName", "roleLevel", "zoneId", "zoneName", "roleCTime"};

	// Set only by tests, in place of the player's choice on the exit and pay screens.
	private static volatile boolean exitCancelled = false;
	private static volatile boolean payCompleted = false;

	private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<SDKEventReceiver>();
	private volatile boolean inited = false;
	private volatile SDKParams lastRoleData;

	private UCGameSdk()
	{
	}

	public static UCGameSdk defaultSdk()
	{
		return INSTANCE;
	}

	/** For tests: the player cancels (true) or confirms (false) the next exit dialogs. */
	public static void setExitCancelled(boolean cancelled)
	{
		exitCancelled = cancelled;
	}

	/** For tests: the player pays (true) or closes the pay screen unpaid (false) from now on. */
	public static void setPayCompleted(boolean completed)
	{
		payCompleted = completed;
	}

	public void registerSDKEventReceiver(SDKEventReceiver receiver)
	{
		if (receiver != null && !receivers.contains(receiver))
		{
			receivers.add(receiver);
		}
	}

	public void unregisterSDKEventReceiver(SDKEventReceiver receiver)
	{
		receivers.remove(receiver);
	}

	public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException
	{
		if (activity == null)
		{
			throw new AliLackActivityException("initSdk needs an activity");
		}
		Object gameParams = params == null ? null : params.get("gameParams");
		if (!(gameParams instanceof ParamInfo) || ((ParamInfo) gameParams).getGameId() <= 0)
		{
			post(2, "gameParams with a gameId are missing");
			return;
		}
		inited = true;
		post(1, null);
	}

	public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException
	{
		checkReady(activity, "login");
		post(4, "sid" + UUID.randomUUID().toString().replace("-", ""));
	}

	public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException
	{
		checkReady(activity, "exit");
		if (exitCancelled)
		{
			post(16, "exit cancelled");
		}
		else
		{
			post(15, "exit confirmed");
		}
	}

	public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException
	{
		checkReady(activity, "pay");
		String orderId = String.valueOf(params.get("cpOrderId"));
		String amount = String.valueOf(params.get("amount"));
		if (payCompleted)
		{
			OrderInfo order = new OrderInfo(orderId, amount, PAY_WAY_PAID);
			post(7, order);
			post(8, order);
		}
		else
		{
			post(8, new OrderInfo(orderId, amount, 0));
		}
	}

	public void submitRoleData(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException
	{
		checkReady(activity, "submitRoleData");
		if (params == null)
		{
			throw new IllegalArgumentException("role data is missing");
		}
		for (String field : ROLE_FIELDS)
		{
			Object value = params.get(field);
			if (value == null || String.valueOf(value).isEmpty())
			{
				throw new IllegalArgumentException(field + " is missing");
			}
		}
		SDKParams copy = new SDKParams();
		copy.putAll(params);
		lastRoleData = copy;
	}

	/** The role data of the last accepted submitRoleData call, or null. */
	public SDKParams getLastRoleData()
	{
		return lastRoleData;
	}

	private void checkReady(Activity activity, String call) throws AliLackActivityException, AliNotInitException
	{
		if (!inited)
		{
			throw new AliNotInitException(call + " called before initSdk");
		}
		if (activity == null)
		{
			throw new AliLackActivityException(call + " needs an activity");
		}
	}

	private void post(final int event, final Object arg)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				deliver(event, arg);
			}
		});
	}

	private void deliver(int event, Object arg)
	{
		for (SDKEventReceiver receiver : receivers)
		{
			for (Class<?> type = receiver.getClass(); type != null && type != Object.class; type = type.getSuperclass())
			{
				for (Method method : type.getDeclaredMethods())
				{
					Subscribe subscribe = method.getAnnotation(Subscribe.class);
					if (subscribe != null && subscribe.event() == event)
					{
						invoke(receiver, method, arg);
					}
				}
			}
		}
	}

	private static void invoke(SDKEventReceiver receiver, Method method, Object arg)
	{
		method.setAccessible(true);
		try
		{
			if (method.getParameterTypes().length == 0)
			{
				method.invoke(receiver);
			}
			else
			{
				method.invoke(receiver, arg);
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error)
			{
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		}
	}
}

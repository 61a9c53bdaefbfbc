package com.pridebex.agent.othersdk;

/**
 * 退出游戏的回调
 */
public interface ExitCallBack
{
	/**
	 * @param isExit true表示确认退出
	 */
	public void callback(boolean isExit);
}

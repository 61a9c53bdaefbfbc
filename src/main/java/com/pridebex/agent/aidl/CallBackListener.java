package com.pridebex.agent.aidl;

/**
 * 渠道sdk初始化结果的回调
 */
public interface CallBackListener
{
	/**
	 * @param code 0表示初始化成功，1表示失败
	 * @param hasExitBox 渠道是否带退出盒子
	 */
	public void callback(int code, boolean hasExitBox);
}

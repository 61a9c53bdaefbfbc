package com.pridebex.agent.aidl;

/**
 * sdk回调给游戏的结果
 */
public interface SdkCallBack
{
	/**
	 * 初始化结果，"0"表示成功
	 */
	public void initback(String backstr);

	/**
	 * 登录结果，code为"0"成功，"1"失败，"2"注销
	 */
	public void loginback(String token, String uid, String code, String resultMsg);

	/**
	 * 支付结果，code为"0"成功
	 */
	public void payback(String resultMsg, String code, String order, String pType, String sprice, String protype);

	/**
	 * 订单查询结果
	 */
	public void queryback(String backcode, String orderid, String pType, String productid);
}

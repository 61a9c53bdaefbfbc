/*
 * Stand-in for the channel SDK's order, sent with the pay events (7: order created, 8: pay screen
 * closed). payWay is 0 when the player closed the pay screen without paying.
 */
package cn.tornevia.sdk.shell.open;

public class OrderInfo
{
	private final String orderId;
	private final String orderAmount;
	private final int payWay;

	public OrderInfo(String orderId, String orderAmount, int payWay)
	{
		this.orderId = orderId;
		this.orderAmount = orderAmount;
		this.payWay = payWay;
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getOrderAmount()
	{
		return orderAmount;
	}

	public int getPayWay()
	{
		return payWay;
	}
}

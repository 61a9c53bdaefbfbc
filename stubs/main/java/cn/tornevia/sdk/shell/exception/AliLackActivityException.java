/*
 * Stand-in for the channel SDK's exception for a call made without an Activity.
 */
package cn.tornevia.sdk.shell.exception;

public class AliLackActivityException extends Exception
{
	public AliLackActivityException(String message)
	{
		super(message);
	}
}

/*
 * Stand-in for the channel SDK's exception for a call made before initSdk.
 */
package cn.tornevia.sdk.shell.exception;

public class AliNotInitException extends Exception
{
	public AliNotInitException(String message)
	{
		super(message);
	}
}

/*
 * Stand-in for the channel SDK's screen orientation setting.
 */
package cn.tornevia.sdk.shell.open;

public enum UCOrientation
{
	LANDSCAPE,
	PORTRAIT
}

/*
 * Stand-in for the channel SDK's event receiver: the game subclasses it and declares one
 * @Subscribe(event = N) method for each event it wants from UCGameSdk.
 */
package cn.tornevia.sdk.shell.even;

public abstract class SDKEventReceiver
{
}

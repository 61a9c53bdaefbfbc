/*
 * Stand-in for the channel SDK's @Subscribe: marks the method of an SDKEventReceiver that takes the
 * event with the given number. UCGameSdk finds these methods by reflection.
 */
package cn.tornevia.sdk.shell.even;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe
{
	int event();
}

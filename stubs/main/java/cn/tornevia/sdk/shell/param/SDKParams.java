/*
 * Stand-in for the channel SDK's parameter map: named values passed to initSdk, pay and
 * submitRoleData.
 */
package cn.tornevia.sdk.shell.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;
}

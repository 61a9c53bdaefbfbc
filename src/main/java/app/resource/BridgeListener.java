package app.resource;

import org.json.JSONArray;

/**
 * Callbacks for invoked methods, toggles and the end of the bridge.
 */
public interface BridgeListener
{
	void onInvoke(String id, String method, JSONArray params);
	void onToggle(String method, boolean enable);
	void onFinish();
}

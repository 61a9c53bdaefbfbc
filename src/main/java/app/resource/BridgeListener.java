package app.resource;

import org.json.JSONArray;

/**
 * Hears UpdateActivity's version answer: each listed remote file with its [version, size] entry,
 * each part's realtime flag, and the moment the download list is complete.
 */
public interface BridgeListener
{
	void onInvoke(String key, String path, JSONArray ver);
	void onToggle(String key, boolean realtime);
	void onFinish();
}

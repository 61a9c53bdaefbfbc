/*
 * Receives the parsed JSON object, or null when parsing failed.
 */
package app.http;

import org.json.JSONObject;

public interface JsonCallback {
    void onJson(JSONObject data);
}

/*
 * Receives the body text, or a fallback JSON error string.
 */
package app.http;

public interface TextCallback {
    void onText(String data);
}

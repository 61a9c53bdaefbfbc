/*
 * Callback that WebClient runs on the UI thread when the game's index.js is first requested.
 */
package crypto.xxtea;

public interface FinishListener {
    void onFinish();
}

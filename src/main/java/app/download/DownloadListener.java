/*
 * Lets DownloadTask poll for cancellation and report progress, finish or failure.
 */
package app.download;

public interface DownloadListener {
    boolean isCancelled();
    void onError();
    void onFinish();
    void onProgress(int interval, int total, int needed);
}

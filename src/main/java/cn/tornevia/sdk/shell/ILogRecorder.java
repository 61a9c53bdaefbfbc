package cn.tornevia.sdk.shell;

/**
 * Log sink for the sdk loader.
 */
public interface ILogRecorder
{
    void d(String tag, String method, String msg);

    /**
     * Error line with its throwable and a numeric level chosen by the caller.
     */
    void e(String tag, String method, String msg, Throwable throwable, int level);
}

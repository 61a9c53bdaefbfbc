package cn.tornevia.sdk.shell.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils
{
    /**
     * Closes the stream if there is one, ignoring errors.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is swallowed; runtime exceptions from close still propagate.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}

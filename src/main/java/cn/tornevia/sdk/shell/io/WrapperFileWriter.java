package cn.tornevia.sdk.shell.io;

import cn.tornevia.sdk.shell.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Writes a wrapped (gzip) plugin out unwrapped.
 */
public class WrapperFileWriter
{
    /**
     * Overwrites target. Data that is not complete gzip throws IOException and may leave target
     * partly written.
     */
    public static void write(byte[] data, File target) throws IOException {
        InputStream src = null;
        FileOutputStream dest = null;
        try {
            src = new GZIPInputStream(new ByteArrayInputStream(data));
            dest = new FileOutputStream(target, false);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = src.read(buffer)) > 0) {
                dest.write(buffer, 0, len);
            }
            // a failed close means the file may be incomplete, so that error is thrown
            dest.close();
        } finally {
            // After a successful close this second close does nothing; it matters only when an
            // earlier step threw.
            IoUtils.closeQuietly(dest);
            IoUtils.closeQuietly(src);
        }
    }
}

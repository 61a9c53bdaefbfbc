/*
 * Holds the settings that DownloadTask's config constructor copies before it downloads.
 */
package app.download;

public class DownloadConfig {
    public int expectedSize, timeout;
    public String url, dir, fileName;
}

/*
 * Streams a zip archive, from a file path or an open stream, and writes its entries below a target
 * directory. An entry's base is the target unless specialPaths maps the entry's full name to a
 * non-empty replacement. Entries whose canonical destination falls outside that base are skipped,
 * directory entries are created, and file entries whose last name segment appears in excludes are
 * skipped. The first constructor closes the file it opens; the stream passed to the second one is
 * not closed here.
 */
package app.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extraction runs inside the constructors; an IOException during reading or writing is printed and
 * thrown to the caller, which may find a partly extracted tree.
 */
public class ZipExtractor {
    String tag = "Unzip";

    /**
     * 解压zip到指定的路径
     *
     * @param zipPath 要解压的目标文件
     */
    public ZipExtractor(String zipPath, String saveToPath, List<String> excludes, Map<String, String> specialPaths) throws IOException {
        try (InputStream inputStream = new FileInputStream(zipPath)) {
            extractEntries(inputStream, saveToPath, excludes, specialPaths);
        }
    }

    public ZipExtractor(InputStream inputStream, String saveToPath, List<String> excludes, Map<String, String> specialPaths) throws IOException {
        extractEntries(inputStream, saveToPath, excludes, specialPaths);
    }

    private void extractEntries(InputStream inputStream, String saveToPath, List<String> excludes, Map<String, String> specialPaths) throws IOException {
        try {
            ZipInputStream zin = new ZipInputStream(inputStream);//输入源zip路径
            ZipEntry entry;

            while ((entry = zin.getNextEntry()) != null) {
                /*特殊路径特殊处理*/
                String tempPath = saveToPath;
                if (specialPaths != null) {
                    // Keys must equal the entry name exactly, e.g. "data/cfg.json" mapped to
                    // "/tmp/x" writes that entry to "/tmp/x/data/cfg.json".
                    if (specialPaths.containsKey(entry.getName())) {
                        String path = specialPaths.get(entry.getName());
                        if (path != null && !path.isEmpty())
                            tempPath = path;
                    }
                }

                String zipEntryName = entry.getName();
                boolean isDirectory = entry.isDirectory();

                //跳过解压后不在目标目录内的条目
                if (!isWithinDirectory(tempPath, zipEntryName)) {
                    // closeEntry discards the entry's unread data before the next getNextEntry.
                    zin.closeEntry();
                    continue;
                }

                //创建目录
                if (isDirectory) {
                    File d = new File(tempPath, zipEntryName);
                    if (!d.exists()) {
                        boolean flag = d.mkdirs(); //创建失败则报错
                        // A false mkdirs result is an error only if the directory still does not
                        // exist.
                        if (!flag && !d.isDirectory())
                            throw new IOException("mkdirs error: " + d);
                    }

                    // Execution falls through after a directory entry; the name split below still
                    // runs, but the !isDirectory guard keeps it from writing.
                    zin.closeEntry();
                }


                String[] pathArrays;
                String itemName;
                if (zipEntryName.contains(File.separator)) {
                    // File.separator "/" has no special meaning in split's regex, so "a/b/c.txt"
                    // yields "c.txt" and excludes match file names in any folder.
                    pathArrays = zipEntryName.split(File.separator);
                    itemName = pathArrays[pathArrays.length - 1];
                } else
                    itemName = zipEntryName;

                if (!isDirectory) {
                    //创建文件
                    //排除部分拷贝
                    boolean isExclude = false;
                    if (excludes != null) {
                        for (String x : excludes) {
                            if (itemName.equals(x)) {
                                isExclude = true;
                                break;
                            }
                        }
                    }

                    if (!isExclude) {
                        String fileDirectory = new File(tempPath, zipEntryName).getParent();
                        Objects.requireNonNull(fileDirectory);

                        File fd = new File(fileDirectory);

                        if (!fd.exists()) {//先保证路径存在，包括子文件夹内的文件
                            boolean flag = fd.mkdirs(); //创建失败则报错
                            if (!flag && !fd.isDirectory())
                                throw new IOException("mkdirs error: " + fd);
                        }

                        String f = tempPath + "/" + zipEntryName;
                        try (FileOutputStream fos = new FileOutputStream(f);//以指定的名称创建文件
                             DataOutputStream dos = new DataOutputStream(fos)) {//创建一个新的数据输出流，将数据写入输出流

                            // Copies in 1 KB chunks; zin.read returns -1 at the end of the current
                            // entry, not of the whole archive.
                            byte[] pbuff = new byte[1024];
                            int r;
                            while ((r = zin.read(pbuff)) != -1) {//将指定byte数组的各节写入
                                dos.write(pbuff, 0, r);
                            }
                        }
                    }

                    zin.closeEntry();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first: with base
     * "/data/out", the entry "../evil" resolves to "/data/evil" and is rejected. Appending the
     * separator to the prefix keeps "/data/outside/x" from passing as inside "/data/out".
     */
    private static boolean isWithinDirectory(String basePath, String entryName) throws IOException {
        String base = new File(basePath, "").getCanonicalPath();
        String target = new File(basePath, entryName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

}

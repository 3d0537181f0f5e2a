package com.nornenix.ebook.app.utils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static file helpers: create files and folders on demand, and extract zip archives into a target
 * folder.
 */
public final class FileUtils3 {

    /**
     * 如果文件不存在，就创建文件
     *
     * @param file File的实例
     * @return 文件已存在或创建成功时返回true
     */
    public static boolean createFileIfMissing(File file) {
        if (file == null) {
            return false;
        }

        if (file.exists()) {
            // An existing directory at this path counts as failure; it is never replaced.
            return file.isFile();
        }

        // The parent folders must exist before createNewFile. A path with no parent part gives
        // null here, so the result is false.
        if (!ensureDirectory(file.getParentFile())) {
            return false;
        }

        try {
            // This returns false if the file appeared after the exists check.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 确保文件夹存在，如果文件夹不存在，就创建存在的
     *
     * @param folder File的实例
     * @return 判断文件夹是否存在
     */
    public static boolean ensureDirectory(File folder) {
        // 为空时返回false
        if (folder == null) {
            return false;
        }

        // 文件夹如果已经存在，就返回是否为文件夹
        if (folder.exists()) {
            // An existing regular file at this path counts as failure.
            return folder.isDirectory();
        }

        // 创建文件夹，返回文件夹的创建结果
        return folder.mkdirs();
    }

    /**
     * Get file name
     *
     * @param file Current file
     * @return Null if file is null, otherwise file name
     */
    public static String getFileName(File file) {
        if (file == null)
            return null;

        // The path is split on File.separator only.
        return getLastSegment(file.getPath());
    }

    /**
     * Extract Zip to target directory. A filter can be passed to filter unwanted paths.
     *
     * @param zip    Zip file instance
     * @param target Target directory instance
     * @param filter if not empty, only entries whose file name contains it (ignoring case) are extracted
     * @return Null if zip or target is null, or a target file or directory cannot be created
     */
    public static List<File> extractZipFiltered(File zip, File target, String filter) {
        if (zip == null || target == null)
            return null;

        List<File> result = new ArrayList<>();
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(zip);
        } catch (IOException e) {
            // the error reaches the caller unchecked
            throw FileUtils3.<RuntimeException>sneakyThrow(e);
        }
        String filterLower = null;
        if (!TextUtils.isEmpty(filter)) {
            filterLower = filter.toLowerCase();
        }

        for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
            try {
                ZipEntry zipEntry = (ZipEntry) e.nextElement();
                String zipPath = zipEntry.getName();

                // do filtering
                if (!TextUtils.isEmpty(filterLower)) {
                    // Only the last path segment is matched. "a/B.txt" matches the filter "b.",
                    // but "docs/x.txt" does not match "docs". A directory entry "dir/" has an
                    // empty last segment, so it never matches a non-empty filter.
                    String zipFilterPath = getLastSegment(zipPath).toLowerCase();
                    if (!zipFilterPath.contains(filterLower)) {
                        continue;
                    }
                }

                // Entry names come from the archive and may contain "..", so the check below is
                // needed.
                File unzipEntryFile = new File(target + File.separator + zipPath);
                // Canonical paths resolve ".." before comparing, so "../x" is skipped. An
                // IOException here is caught below and skips only this entry.
                if (!isInsideDirectory(target, unzipEntryFile)) {
                    continue;
                }
                // The entry is listed before it is written, so a later copy failure still leaves
                // it in the result.
                result.add(unzipEntryFile);
                if (zipEntry.isDirectory()) {
                    if (!ensureDirectory(unzipEntryFile)) {
                        // One folder or file that cannot be created aborts the whole run with
                        // null. Entries already written stay on disk.
                        closeQuietly(zipFile);
                        return null;
                    }
                } else {
                    if (!createFileIfMissing(unzipEntryFile)) {
                        closeQuietly(zipFile);
                        return null;
                    }

                    InputStream in = null;
                    OutputStream out = null;

                    try {
                        in = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                        // FileOutputStream truncates an existing file, so earlier contents are
                        // overwritten.
                        out = new BufferedOutputStream(new FileOutputStream(unzipEntryFile));
                        byte[] buf = new byte[1024];

                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    }
                }
            } catch (Exception ex) {
                // a failed entry is skipped
                ex.printStackTrace();
            }
        }

        closeQuietly(zipFile);
        // An archive with no matching entries gives an empty list, not null.
        return result;
    }

    /**
     * Extract Zip to target directory.
     *
     * @param zip    Zip file instance
     * @param target Target directory instance
     * @return False if zip or target is null, or a target file or directory cannot be created
     */
    public static boolean extractZip(File zip, File target) {
        // An empty result still counts as success.
        return extractZipFiltered(zip, target, null) != null;
    }

    /**
     * Extract Zip to target directory, the input parameter is file paths.
     *
     * @param zipPath    Zip file path
     * @param targetPath Target directory path
     * @return False if zip or target is blank, or a target file or directory cannot be created
     */
    public static boolean extractZipFromPaths(String zipPath, String targetPath) {
        // A blank path becomes null, so extractZip returns false.
        File zip = toFileOrNull(zipPath);
        File target = toFileOrNull(targetPath);

        return extractZip(zip, target);
    }

    /**
     * Returns null if the path is null or blank.
     */
    public static File toFileOrNull(String path) {
        return isBlank(path) ? null : new File(path);
    }

    /**
     * Null, "" and whitespace-only strings are blank, as judged by Character.isWhitespace.
     */
    private static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }

        int length = str.length();

        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns blank input unchanged, null included. "a/b.txt" gives "b.txt", "b.txt" gives itself,
     * and "dir/" gives "".
     */
    public static String getLastSegment(String originUrl) {
        if (isBlank(originUrl)) {
            return originUrl;
        }

        int index = originUrl.lastIndexOf(File.separator);

        return index == -1 ? originUrl : originUrl.substring(index + 1);
    }

    /**
     * The target folder itself counts as inside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(dirPath)) {
            return true;
        }
        // The trailing separator keeps "/data/out2" from passing as inside "/data/out".
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    private static void closeQuietly(ZipFile zipFile) {
        try {
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked exception is thrown without being
     * declared. The return type lets callers write "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

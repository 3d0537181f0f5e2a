package com.nornenix.ebook.app.utils;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.baidu.tts.tools.FileTools;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.net.NetClient;
import com.nornenix.ebook.app.net.manager.StoragePaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking file download and text reading.
 * Static file helpers: create files and folders on demand, and extract zip archives into a target
 * folder.
 */
public class FileUtils {

    /** Downloads url into dest on the calling thread; true when the whole file was saved. */
    public static boolean downloadFile(String url, File dest) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = NetClient.getInstance().getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return false;
            }
            File dir = dest.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The file's text in the given charset, or null when it can't be read. */
    public static String readFileToString(String path, String charset) {
        byte[] bytes = readFileBytes(new File(path));
        try {
            return bytes == null ? null : new String(bytes, charset);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The file name is the current time in milliseconds, so two calls within the same millisecond
     * return the same file.
     */
    public static File createTempFile() {
        // Creates the file and any missing parent directories, so the returned file normally
        // exists and is empty.
        File tempFile = new File(StoragePaths.getCachePath() + "/" + System.currentTimeMillis());
        if (!tempFile.exists()) {
            createFileWithParents(tempFile);
        }
        return tempFile;
    }

    /**
     * The result is the cache path, then bookId, a separator, and the index. For example, bookId
     * "42" and index 7 give the cache path followed by "42/7.txt".
     */
    public static String buildChapterPath(String bookId, int chapterIndex) {
        return StoragePaths.getCachePath() + bookId + File.separator + chapterIndex + ".txt";
    }

    /**
     * A missing chapter file is created empty, so existence alone does not show whether the
     * chapter content was ever written.
     */
    public static File getChapterFile(String bookId, int chapterIndex) {
        File chapterFile = new File(buildChapterPath(bookId, chapterIndex));
        if (!chapterFile.exists()) {
            createFileWithParents(chapterFile);
        }
        return chapterFile;
    }

    /**
     * Units are powers of 1024, and "%.0f" rounds to a whole number. For example, 1536 gives "2K",
     * 1023 gives "1023B", and 1048575 gives "1024K" because it stays below the M threshold.
     */
    public static String formatSizeRounded(long bytes) {
        String formatted;
        if (bytes >= 1073741824) {
            formatted = String.format("%.0fG", bytes / 1.073741824E9d);
        } else if (bytes >= 1048576) {
            formatted = String.format("%.0fM", bytes / 1048576.0d);
        } else if (bytes >= 1024) {
            formatted = String.format("%.0fK", bytes / 1024.0d);
        } else {
            formatted = bytes + "B";
        }
        return formatted;
    }

    /**
     * Same thresholds with one decimal place: 1536 gives "1.5K". String.format uses the default
     * locale, so some locales print "1,5K".
     */
    public static String formatSize(long bytes) {
        if (bytes >= 1073741824) {
            return String.format("%.1fG", bytes / 1.073741824E9d);
        } else if (bytes >= 1048576) {
            return String.format("%.1fM", bytes / 1048576.0d);
        } else if (bytes >= 1024) {
            return String.format("%.1fK", bytes / 1024.0d);
        } else {
            return bytes + "B";
        }
    }

    /**
     * Sums regular files recursively. A missing path counts as 0, and so does a directory whose
     * listing fails, because the exception is caught and the running total is returned.
     */
    public static long getFileSize(File file) {
        long totalSize = 0;

        try {

            if (file.exists()) {

                if (file.isDirectory()) {
                    for (File child : file.listFiles()) {
                        totalSize += getFileSize(child);
                    }

                } else {
                    totalSize += file.length();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return totalSize;

    }

    /**
     * Copy errors are printed and then passed on to the caller. An existing target is overwritten
     * from the start.
     */
    public static void copyFile(File source, File target) throws IOException {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        FileInputStream inputFile = null;
        FileOutputStream outputFile = null;

        try {

            // createNewFile needs the parent directory to exist. Otherwise the exception reaches
            // the caller and nothing is copied.
            if (!target.exists()) {
                target.createNewFile();
            }

            inputFile = new FileInputStream(source);
            inputStream = new BufferedInputStream(inputFile);

            outputFile = new FileOutputStream(target);
            outputStream = new BufferedOutputStream(outputFile);

            byte[] buffer = new byte[5 * 1024];

            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;

        } finally {

            // Closing the buffered wrappers also closes the file streams under them, so the later
            // closes repeat on already-closed streams.
            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }

            if (outputFile != null) {
                outputFile.close();
            }

            if (inputFile != null) {
                inputFile.close();
            }
        }

    }

    /**
     * Copies regular files and recurses into subdirectories. If srcPath is not a readable
     * directory, listFiles yields null and only desPath is created. Any exception stops the rest
     * of the copy without telling the caller.
     */
    public static void copyDirectory(String srcPath, String desPath) {
        try {
            new File(desPath).mkdirs();

            File srcDir = new File(srcPath);

            File[] srcFiles = srcDir.listFiles();

            for (int i = 0; i < srcFiles.length; i++) {

                if (srcFiles[i].isFile()) {

                    copyFile(srcFiles[i], new File(new File(desPath).getAbsolutePath() + File.separator + srcFiles[i].getName()));
                }

                if (srcFiles[i].isDirectory()) {

                    copyDirectory(srcPath + "/" + srcFiles[i].getName(), desPath + "/" + srcFiles[i].getName());
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Replaces the whole file with content encoded as UTF-8. A null content writes the text
     * "null", because Writer.append does that for null.
     */
    public static void writeStringToFile(String path, String fileName, String content) {
        OutputStreamWriter writer = null;
        BufferedWriter bufferedWriter = null;

        try {
            File file = new File(path, fileName);

            if (file.exists()) {
                file.delete();

            } else {
                File dir = new File(path);

                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }

            file.createNewFile();

            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            bufferedWriter = new BufferedWriter(writer);

            bufferedWriter.append(content);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {

                // There is no explicit flush, so this close is what pushes the buffered text into
                // the file.
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }

                if (writer != null) {
                    writer.close();
                }

            } catch (IOException e) {
                e.printStackTrace();

            }
        }

    }

    /**
     * Returns true whether or not anything was deleted.
     */
    public static boolean deleteFile(String fileName) {
        try {
            File file = new File(fileName);

            if (!file.isDirectory()) {
                file.delete();

            } else if (file.isDirectory()) {
                String[] fileList = file.list();

                for (int i = 0; i < fileList.length; i++) {
                    File delfile = new File(fileName + "/" + fileList[i]);

                    if (!delfile.isDirectory()) {
                        delfile.delete();

                    } else if (delfile.isDirectory()) {
                        deleteFile(fileName + "/" + fileList[i]);
                    }
                }
                // File.delete fails on a non-empty directory, so the children are removed before
                // the directory itself.
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The target and its parents are created before the streams open. Errors are printed, not
     * thrown.
     */
    public static void fastCopyFile(File source, File target) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        createFileWithParents(target);

        try {

            inputStream = new FileInputStream(source);
            outputStream = new FileOutputStream(target);

            FileChannel inputStreamChannel = inputStream.getChannel();
            FileChannel outputStreamChannel = outputStream.getChannel();

            inputStreamChannel.transferTo(0, inputStreamChannel.size(), outputStreamChannel);

        } catch (IOException e) {
            e.printStackTrace();

        } finally {

            try {

                if (outputStream != null) {
                    outputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the whole file into memory in 1000-byte chunks. Returns null for a null file or on any
     * IOException.
     */
    public static byte[] readFileBytes(File file) {

        if (file == null) {
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
            byte[] buffer = new byte[1000];
            int len = -1;
            while ((len = fis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * The asset name is "uploader" followed directly by path, so "/a.txt" opens "uploader/a.txt".
     * Returns null for a null or empty path or on failure.
     */
    public static byte[] readAssetBytes(String path) {
        byte[] buff = null;
        InputStream is = null;

        try {

            if (path == null || path.length() <= 0) {
                return null;
            }

            AssetManager am = AppContext.getInstance().getAssets();

            is = am.open("uploader" + path);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int len;
            while ((len = is.read(chunk)) != -1) {
                baos.write(chunk, 0, len);
            }

            buff = baos.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buff;
    }

    /**
     * Returns the absolute path only when the parent already existed. When the parents had to be
     * created, or on error, it returns "" even if the file now exists.
     */
    public static String createFileWithParents(File file) {
        try {
            if (file.getParentFile().exists()) {
                file.createNewFile();

                return file.getAbsolutePath();

            } else {
                FileTools.createDir(file.getParentFile().getAbsolutePath());
                file.createNewFile();

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return "";
    }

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
            throw FileUtils.<RuntimeException>sneakyThrow(e);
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

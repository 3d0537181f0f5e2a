package com.nornenix.ebook.app.utils;

import android.content.res.AssetManager;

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

import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking file download and text reading.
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
            formatted = String.format("%.0fG", ((double) bytes * 1.0d) / 1.073741824E9d);
        } else if (bytes >= 1048576) {
            formatted = String.format("%.0fM", ((double) bytes * 1.0d) / 1048576.0d);
        } else if (bytes >= 1024) {
            formatted = String.format("%.0fK", ((double) bytes * 1.0d) / 1024.0d);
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
            return String.format("%.1fG", ((double) bytes * 1.0d) / 1.073741824E9d);
        } else if (bytes >= 1048576) {
            return String.format("%.1fM", ((double) bytes * 1.0d) / 1048576.0d);
        } else if (bytes >= 1024) {
            return String.format("%.1fK", ((double) bytes * 1.0d) / 1024.0d);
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
            ByteArrayOutputStream newbaos = new ByteArrayOutputStream(1000);
            byte[] buffer = new byte[1000];
            int len = -1;
            while ((len = fis.read(buffer)) != -1) {
                newbaos.write(buffer, 0, len);
            }
            newbaos.close();
            return newbaos.toByteArray();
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
}

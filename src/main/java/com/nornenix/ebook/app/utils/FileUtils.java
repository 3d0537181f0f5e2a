package com.nornenix.ebook.app.utils;

import com.nornenix.ebook.app.net.NetClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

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
        byte[] bytes = FileUtils2.readFileBytes(new File(path));
        try {
            return bytes == null ? null : new String(bytes, charset);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

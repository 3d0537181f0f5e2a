/*
 * Streams the response body into destDir/destName, creating the directory when absent, and posts
 * the running byte count and total to inProgress on the main thread; the written File is the
 * parsed result.
 */
package com.nornenix.ebook.app.net.callback;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * Saves the answer as destDir/destName, reporting progress.
 */
public abstract class FileCallback extends ResponseCallback<File> {
    private final String destDir;
    private final String destName;

    public FileCallback(String destDir, String destName) {
        this.destDir = destDir;
        this.destName = destName;
    }

    @Override
    public File parseResponse(Response response, final int id, Handler main) throws Exception {
        // OkHttp gives -1 when the length is unknown, so every progress report then carries a
        // total of -1.
        final long total = response.body().contentLength();
        File dir = new File(destDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, destName);
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            long sum = 0;
            // One progress post per read with the bytes so far; a 20000-byte body read in full
            // 8192-byte chunks reports 8192, 16384 and 20000.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                sum += n;
                final long current = sum;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        inProgress(current, total, id);
                    }
                });
            }
        }
        return file;
    }
}
